/*
 * Describes how long a data time stays valid after and before itself, with preset spans for
 * infinite, one-sided and exact validity.
 */
package com.weather.pangea.data

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.minus
import com.weather.pangea.time.plus
import kotlinx.datetime.Instant

data class Validity(
    val forward: TimeSpan,
    val backward: TimeSpan,
) {

    companion object {
        @JvmField
        val INFINITE = Validity(TimeSpan.INFINITE, TimeSpan.INFINITE)

        @JvmField
        val INFINITE_FORWARD = Validity(TimeSpan.INFINITE, TimeSpan.ZERO)

        @JvmField
        val INFINITE_BACKWARD = Validity(TimeSpan.ZERO, TimeSpan.INFINITE)

        @JvmField
        val EXACT = Validity(TimeSpan.ZERO, TimeSpan.ZERO)
    }

    /**
     * Widens start..end by both spans: backward 1h and forward 2h turn 10:00..11:00 into
     * 09:00..13:00.
     */
    internal fun getValidRange(start: Instant, end: Instant) = ComparableRange(
        start - backward,
        end + forward
    )
}
