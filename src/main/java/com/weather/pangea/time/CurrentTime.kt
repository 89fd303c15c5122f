package com.weather.pangea.time

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Private and reassignable, so time can be swapped in one place for every caller of
 * getCurrentTime.
 */
private var clock: Clock = Clock.System

internal fun getCurrentTime(): Instant {
    return  clock.now()
}

/**
 * The current time, from the same clock as [getCurrentTime] (whose JVM name its getter would take).
 */
@get:JvmName("currentTime")
val currentTime: Instant get() = getCurrentTime()
