package com.weather.mapsdk.utils

/**
 * Distance units, each by its value in metres.
 */
enum class DistanceUnit(private val meters: Double) {
    KILOMETER(1000.0);

    /**
     * Example: 10 km gives 10 * 1000 / 1609.344, about 6.21 miles.
     */
    fun toMiles(value: Double): Double = value * meters / 1609.344
}
