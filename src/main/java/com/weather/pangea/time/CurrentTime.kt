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
