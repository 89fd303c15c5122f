/*
 * Pairs a frame's start instant with an end that may be null.
 */
package com.weather.pangea.time

import kotlinx.datetime.Instant

internal data class FrameTime(internal val start: Instant, internal val end: Instant?)
