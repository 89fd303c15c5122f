/*
 * Wraps a kotlin.time Duration in a comparable value type and adds top-level helpers that link it
 * to kotlinx.datetime Instant. A TimeSpan is built either from a Duration or by summing
 * day-to-millisecond parts. Equality, hashing, ordering and text all delegate to the wrapped
 * Duration. Arithmetic rethrows Duration's IllegalArgumentException as ArithmeticException.
 * timeSpanFrom gives an unsigned whole-millisecond gap, while difference keeps the sign and full
 * precision of Instant subtraction.
 */
package com.weather.pangea.time

import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.DurationUnit.DAYS
import kotlin.time.DurationUnit.HOURS
import kotlin.time.DurationUnit.MILLISECONDS
import kotlin.time.DurationUnit.MINUTES
import kotlin.time.DurationUnit.SECONDS
import kotlin.time.toDuration
import kotlinx.datetime.Instant

/**
 * wrapper for [Duration]
 */
class TimeSpan internal constructor(val duration: Duration) : Comparable<TimeSpan> {

    /**
     * The parts are simply added, so mixed signs are allowed: hours = 1 with minutes = -30 gives a
     * 30-minute span.
     */
    constructor(
        days: Long = 0,
        hours: Long = 0,
        minutes: Long = 0,
        seconds: Long = 0,
        milliseconds: Long = 0
    ) : this(
        days.toDuration(DAYS) +
                hours.toDuration(HOURS) +
                minutes.toDuration(MINUTES) +
                seconds.toDuration(SECONDS) +
                milliseconds.toDuration(MILLISECONDS)
    )

    companion object {
        @JvmField
        val ZERO = TimeSpan(Duration.ZERO)

        @JvmField
        val INFINITE = TimeSpan(Duration.INFINITE)

        @JvmField
        val NEGATIVE_INFINITE = TimeSpan(-Duration.INFINITE)
    }

    /**
     * @see [Duration.inWholeMilliseconds]
     */
    val inWholeMilliseconds: Long
        get() = duration.inWholeMilliseconds

    /**
     * Unlike inWholeMilliseconds, this keeps the fraction, so 1.5 ms reads as 1.5 rather than 1.
     */
    val totalMilliseconds: Double
        get() = duration.toDouble(MILLISECONDS)

    fun isFinite(): Boolean {
        return duration.isFinite()
    }

    fun isNegative(): Boolean {
        return duration.isNegative()
    }

    fun isPositive(): Boolean {
        return duration.isPositive()
    }

    operator fun plus(other: TimeSpan): TimeSpan {
        return try {
            TimeSpan(
                duration.plus(other.duration)
            )
        } catch (exception: IllegalArgumentException) {
            // Duration rejects adding INFINITE to NEGATIVE_INFINITE with IllegalArgumentException,
            // so callers only see ArithmeticException.
            throw ArithmeticException(exception.message)
        }
    }

    operator fun minus(other: TimeSpan): TimeSpan {
        return try {
            TimeSpan(
                duration.minus(other.duration)
            )
        } catch (exception: IllegalArgumentException) {
            // INFINITE minus INFINITE is undefined for Duration and ends up here.
            throw ArithmeticException(exception.message)
        }
    }

    operator fun times(scalar: Int): TimeSpan {
        return try {
            TimeSpan(
                duration.times(scalar)
            )
        } catch (exception: IllegalArgumentException) {
            // Multiplying an infinite span by zero is undefined for Duration and is reported as
            // ArithmeticException.
            throw ArithmeticException(exception.message)
        }
    }

    operator fun times(scalar: Double): TimeSpan {
        return try {
            TimeSpan(
                duration.times(scalar)
            )
        } catch (exception: IllegalArgumentException) {
            // This also covers an infinite span times 0.0.
            throw ArithmeticException(exception.message)
        }
    }

    override fun toString(): String {
        return duration.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val timeSpan = other as TimeSpan
        return duration == timeSpan.duration
    }

    override fun hashCode(): Int {
        return duration.hashCode()
    }

    override fun compareTo(other: TimeSpan): Int {
        return duration.compareTo(other.duration)
    }
}

/**
 * Absolute difference between 2 [Instant] objects, in whole milliseconds.
 */
fun timeSpanFrom(first: Instant, second: Instant): TimeSpan {
    // The order of the arguments does not matter: 10:00:00.250 and 10:00:00.750 give 500 ms either
    // way. Precision below a millisecond is lost because both sides go through epoch milliseconds.
    return TimeSpan(milliseconds = abs(second.toEpochMilliseconds() - first.toEpochMilliseconds()))
}

/**
 * @see timeSpanFrom
 * Returns the difference between two [Instant] objects (first minus second).
 * @return [TimeSpan]
 */
fun difference(first: Instant, second: Instant): TimeSpan {
    // Unlike timeSpanFrom, the sign is kept, so a first Instant that is earlier than the second
    // yields a negative span.
    return TimeSpan(first - second)
}

/**
 * Provides a non-destructive way to add a [TimeSpan] to [kotlinx.datetime.Instant] to return a modified [Instant]
 * @return [kotlinx.datetime.Instant] adjusted result
 */
operator fun Instant.plus(duration: TimeSpan): Instant {
    return this.plus(duration.duration)
}

/**
 * Provides a non-destructive way to subtract a [TimeSpan] instance from [kotlinx.datetime.Instant] to return a modified [Instant]
 * @return [kotlinx.datetime.Instant] adjusted result.
 */
operator fun Instant.minus(duration: TimeSpan): Instant {
    return this.minus(duration.duration)
}
