package com.weather.mapsdk.utils

/**
 * Speed units, each by its value in metres per second.
 */
enum class SpeedUnit(private val metersPerSecond: Double) {
    METERS_PER_SECOND(1.0),
    MILES_PER_HOUR(0.44704);

    fun toKilometersPerHour(value: Float): Float = (value * metersPerSecond * 3.6).toFloat()

    /**
     * Example: 1 m/s gives 1 / 0.44704, about 2.24 mph.
     */
    fun toMilesPerHour(value: Double): Double = value * metersPerSecond / MILES_PER_HOUR.metersPerSecond
}
