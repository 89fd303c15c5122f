package com.weather.pangea.layer

import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.DataTimeRange

/**
 * Get log text for time value. Ranges are written as "[start - endInclusive".
 *
 * @return log text
 */
fun DataTime.getLogText(): String = when (this) {
    is DataTimeInstant -> this.instant.toString()
    is DataTimeRange -> "[${this.range.start} - ${this.range.endInclusive}"
}
