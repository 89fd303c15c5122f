package com.weather.pangea.map

import com.weather.pangea.core.Point
import com.weather.pangea.geography.GeoPoint

/** One pointer on the map: its pointer id, where it is on the earth and on the screen. */
data class Touch(val touchId: Int, val geoPoint: GeoPoint, val screenPoint: Point)
