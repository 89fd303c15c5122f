package com.weather.pangea.map

/** The projection a viewport draws the map with. */
enum class MapProjection {
    MERCATOR,
    /**
     * The map is drawn as a sphere instead of the flat Mercator plane.
     */
    GLOBE
}
