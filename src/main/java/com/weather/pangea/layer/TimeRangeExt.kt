/*
 * Time-range helpers for layers. One shifts a range by a span and leaves distant-past and
 * distant-future bounds in place. One tests membership, where a null range allows every time. One
 * detects a range that is open at both ends.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.plus
import kotlinx.datetime.Instant
import kotlinx.datetime.isDistantFuture
import kotlinx.datetime.isDistantPast

/**
 * Slides the time range by [amount]
 */
internal fun ComparableRange<Instant>.slide(amount: TimeSpan): ComparableRange<Instant> {
    fun Instant.slide(): Instant {
        return when {
            // Sentinel bounds stay fixed, so an open end is still open after sliding.
            this.isDistantPast || this.isDistantFuture -> this
            else -> this + amount
        }
    }

    if (amount == TimeSpan.ZERO || isInfinite) return this

    return ComparableRange<Instant>(start.slide(), endInclusive.slide())
}

internal fun ComparableRange<Instant>?.isTimeAllowed(time: Instant): Boolean {
    if (this == null) return true

    return time in this
}

internal val ComparableRange<Instant>.isInfinite: Boolean
    get() = start.isDistantPast && endInclusive.isDistantFuture
