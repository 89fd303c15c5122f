@file:JvmName("TimeSpanKt")

package com.weather.pangea.time

import kotlinx.datetime.Instant
import kotlin.math.abs

/**
 * Absolute difference between 2 [Instant] objects, in whole milliseconds.
 */
fun timeSpanFrom(first: Instant, second: Instant): TimeSpan {
    // The sign is dropped and sub-millisecond parts are lost, so 10:00:00.000 and 10:00:01.500
    // give 1500 ms either way round.
    return TimeSpan(milliseconds = abs(second.toEpochMilliseconds() - first.toEpochMilliseconds()))
}

/**
 * @see timeSpanFrom
 * Returns the difference between two [Instant] objects (first minus second).
 * @return [TimeSpan]
 */
fun difference(first: Instant, second: Instant): TimeSpan {
    // Keeps the sign and full Duration precision: first earlier than second gives a negative span.
    return TimeSpan(first - second)
}

/**
 * Provides a non-destructive way to add a [TimeSpan] to [kotlinx.datetime.Instant] to return a modified [Instant]
 * @return [kotlinx.datetime.Instant] adjusted result
 */
operator fun Instant.plus(duration: TimeSpan): Instant {
    // Adding INFINITE clamps the result to the Instant's maximum value rather than throwing.
    return this.plus(duration.duration)
}

/**
 * Provides a non-destructive way to subtract a [TimeSpan] instance from [kotlinx.datetime.Instant] to return a modified [Instant]
 * @return [kotlinx.datetime.Instant] adjusted result.
 */
operator fun Instant.minus(duration: TimeSpan): Instant {
    return this.minus(duration.duration)
}
