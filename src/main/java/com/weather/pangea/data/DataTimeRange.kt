/*
 * Represents a data time that spans an inclusive range of instants, and the validity builds the
 * valid range from its start and end. Construction rejects a range whose start is after its end.
 * Sorting uses the start, and a time inside the range compares as zero and has a zero difference.
 */
package com.weather.pangea.data

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.timeSpanFrom
import kotlinx.datetime.Instant

class DataTimeRange(
    val range: ComparableRange<Instant>,
    validity: Validity,
    runtime: Instant? = null,
    iteration: Int? = null
) : DataTime(validity.getValidRange(range.start, range.endInclusive), runtime, iteration, validity) {
    init {
        require(range.start <= range.endInclusive) { "Range, $range, must be an increasing range" }
    }

    override val sortingTime: Instant
        get() = range.start

    /**
     * Outside the range this compares the start with the time, so a time before the start gives a
     * positive value and a time after the end gives a negative one.
     */
    override fun compareTo(time: Instant) : Int = if (time in range) 0 else range.start.compareTo(time)

    override fun difference(time: Instant): TimeSpan = when {
        time in range -> TimeSpan.ZERO
        time < range.start -> timeSpanFrom(range.start, time)
        else -> timeSpanFrom(time, range.endInclusive)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (!super.equals(other)) return false
        other as DataTimeRange
        if (range != other.range) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (range.hashCode())
        return result
    }

    override fun toString(): String =
        "DataTimeRange(range=$range, validRange=$validRange, runtime=$runtime, iteration=$iteration, validity=$validity)"
}
