/*
 * A closed range of doubles with both ends included, where any range whose start is not at most
 * its end, such as one with a NaN end, counts as empty.
 */
package com.weather.pangea.core

class DoubleRange(val first: Double, val last: Double) :
    ClosedRange<Double> {

    override val start: Double get() = first
    override val endInclusive: Double get() = last

    override operator fun contains(value: Double): Boolean {
        return value >= start && value <= endInclusive
    }

    override fun isEmpty(): Boolean = !(start <= endInclusive)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DoubleRange) return false
        // All empty ranges are equal and share hash -1, so equals and hashCode agree.
        return if (isEmpty() && other.isEmpty()) true else start == other.start && endInclusive == other.endInclusive
    }

    override fun hashCode(): Int {
        return if (isEmpty()) -1 else 31 * start.hashCode() + endInclusive.hashCode()
    }

    override fun toString(): String = "$start..$endInclusive"
}
