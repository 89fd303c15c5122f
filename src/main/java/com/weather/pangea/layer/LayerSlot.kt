package com.weather.pangea.layer

/** Where a layer sits in the map: below the basemap's roads, below its labels, or on top. */
enum class LayerSlot {
    BOTTOM,
    MIDDLE,
    /**
     * Both the feature and location layer options default to this slot.
     */
    TOP
}
