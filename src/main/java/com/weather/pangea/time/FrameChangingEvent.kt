/*
 * Carries the time, slide amount and frame range for a frame change; the private frame still
 * counts in equality.
 */
package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import kotlinx.datetime.Instant

public data class FrameChangingEvent(
    private val frame: Int,
    val time: Instant,
    val slideAmount: TimeSpan,
    val frameRange: ComparableRange<Instant>
)
