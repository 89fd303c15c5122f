/*
 * Converts a DataTime into a TimeMapKey holding its instant or range, together with its runtime
 * and iteration.
 */
package com.weather.pangea.source.vector

import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.DataTimeRange

internal fun DataTime.toKey() = TimeMapKey(
    when (this) {
        is DataTimeInstant -> this.instant
        is DataTimeRange -> this.range
    },
    runtime, iteration
)
