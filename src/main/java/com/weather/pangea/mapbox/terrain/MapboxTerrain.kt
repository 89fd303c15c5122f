package com.weather.pangea.mapbox.terrain

/** The zoom levels of the default elevation tiles. */
val DEFAULT_RANGE: IntRange = 0..14

/**
 * A 3D terrain built from the elevation tiles at [source], raised by [exaggeration].
 */
data class MapboxTerrain(
    val source: String,
    val exaggeration: Double = 1.0,
    val tileSize: Int = 514,
    val zoomRange: IntRange = DEFAULT_RANGE
)
