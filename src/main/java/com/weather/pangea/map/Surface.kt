package com.weather.pangea.map

/** What markers align to when the map rotates or tilts: the map itself or the viewport. */
enum class Surface {
    MAP,
    /**
     * Markers keep their screen orientation as the map rotates or tilts.
     */
    VIEWPORT
}
