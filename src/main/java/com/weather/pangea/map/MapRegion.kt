package com.weather.pangea.map

import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint

/**
 * The camera state of a viewport: the visible bounds, zoom level, bearing, pitch and center.
 */
data class MapRegion(
    val bounds: GeoBounds,
    val zoomLevel: Double,
    val bearing: Double,
    val pitch: Double,
    val geoCenter: GeoPoint
)
