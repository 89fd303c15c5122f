package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import kotlinx.datetime.Instant

/**
 * Event carrying a new time together with the slide amount and the frame range.
 */
data class TimeChangedEvent(val time: Instant, val slideAmount: TimeSpan, private val frameRange: ComparableRange<Instant>)
