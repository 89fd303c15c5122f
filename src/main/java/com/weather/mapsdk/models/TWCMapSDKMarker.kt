package com.weather.mapsdk.models

/**
 * As a data class, two markers with equal id and position are equal.
 */
data class TWCMapSDKMarker(val id: String, val latitude: Double, val longitude: Double)
