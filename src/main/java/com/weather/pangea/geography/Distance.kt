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
