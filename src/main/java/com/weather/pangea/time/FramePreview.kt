/*
 * Carries a preview's time, slide amount and frame range; the private frame still counts in
 * equality.
 */
package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import kotlinx.datetime.Instant

public data class FramePreview(
    val time: Instant,
    private val frame: Int,
    val slideAmount: TimeSpan,
    val frameRange: ComparableRange<Instant>
)
