package com.weather.pangea.geography

/**
 * Distance value in meters.
 *
 * @property meters The distance value in meters.
 */
class Distance(val meters: Double) : Comparable<Distance> {

    override fun compareTo(other: Distance): Int = meters.compareTo(other.meters)

    /**
     * Equality and hashing both use only meters, in line with compareTo, so equal distances
     * collide in hash maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Distance

        return meters == other.meters
    }

    override fun hashCode(): Int = meters.hashCode()

    override fun toString(): String = "Distance(meters=$meters)"

    companion object
}

private const val METERS_PER_KILOMETER = 1000.0
private const val METERS_PER_MILE = 1609.344
private const val METERS_PER_NAUTICAL_MILE = 1852.0

/** This many meters as a [Distance]. */
fun Double.toMeters(): Distance = Distance(this)

/** This many nautical miles as a [Distance]. */
fun Double.fromNauticalMiles(): Distance = Distance(this * METERS_PER_NAUTICAL_MILE)

/** [value] kilometers as a [Distance]. */
fun fromKilometers(value: Double): Distance = Distance(value * METERS_PER_KILOMETER)

/** [value] statute miles as a [Distance]. */
fun toMiles(value: Double): Distance = Distance(value * METERS_PER_MILE)
