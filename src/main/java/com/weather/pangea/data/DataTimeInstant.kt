/*
 * Represents a data time as a single instant, and the validity builds the valid range from that
 * instant as both start and end. Sorting, comparison and difference all measure from the instant
 * itself, and equality adds the instant to the base checks.
 */
package com.weather.pangea.data

import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.timeSpanFrom
import kotlinx.datetime.Instant

class DataTimeInstant @JvmOverloads constructor(
    val instant: Instant,
    validity: Validity,
    runtime: Instant? = null,
    iteration: Int? = null
) : DataTime(
    validity.getValidRange(instant, instant), runtime, iteration, validity) {

    override val sortingTime: Instant
        get() = instant

    override fun compareTo(time: Instant) = instant.compareTo(time)

    override fun difference(time: Instant): TimeSpan = timeSpanFrom(instant, time)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The base check already requires the exact same class, so the cast below cannot fail.
        if (!super.equals(other)) return false
        other as DataTimeInstant
        if (instant != other.instant) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (instant.hashCode())
        return result
    }

    override fun toString(): String =
        "DataTimeInstant(instant=$instant, validRange=$validRange, runtime=$runtime, iteration=$iteration, validity=$validity)"
}
