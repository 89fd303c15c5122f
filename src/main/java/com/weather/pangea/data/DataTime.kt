package com.weather.pangea.data

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.time.TimeSpan
import kotlinx.datetime.Instant

/** Contains common time-tracking information for [DataTile]s and [Feature]s. */
sealed class DataTime(
    val validRange: ComparableRange<Instant>,
    val runtime: Instant?,
    val iteration: Int?,
    val validity: Validity
) : Comparable<DataTime> {
    /**
     * Returns true if the specified [time] occurs within this object's valid range.
     */
    fun validate(time: Instant) = time in validRange

    /**
     * Ordering key for compareTo: the instant itself, or the start of a range.
     */
    internal abstract val sortingTime: Instant

    /**
     * Zero means the time matches this entry; the sign orders this entry relative to the time.
     */
    abstract operator fun compareTo(time: Instant): Int

    /**
     * Returns a signed [TimeSpan] between the time represented by this object and [time].
     *
     * For a time range, the span is zero when [time] occurs within the range. When the time
     * occurs before the range, the span is measured from the start of the range to the time.
     * When the time occurs after the range, the span is measured between the time and the end of
     * the range.
     */
    abstract fun difference(time: Instant): TimeSpan

    /**
     * Ordering looks only at sortingTime, so it can report 0 for objects that equals treats as
     * different.
     */
    override fun compareTo(other: DataTime): Int = sortingTime.compareTo(other.sortingTime)

    /**
     * Validity is not compared; the valid range derived from it is compared instead.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        other as DataTime
        if (validRange != other.validRange) {
            return false
        }
        if (runtime != other.runtime) {
            return false
        }
        if (iteration != other.iteration) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = validRange.hashCode()
        result = 31 * result + (runtime?.hashCode() ?: 0)
        // A null iteration hashes like iteration 0, which is allowed because equals still tells
        // them apart.
        result = 31 * result + (iteration ?: 0)
        return result
    }
}
