/*
 * Two keys are equal when time, runtime and iteration all compare equal.
 */
package com.weather.pangea.source.vector

import kotlinx.datetime.Instant

internal data class TimeMapKey(
    private val time: Any,
    private val runtime: Instant?,
    private val iteration: Int?
)
