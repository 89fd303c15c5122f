package com.weather.pangea.layer

import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.DataTimeRange

/**
 * Log text for a time value. Ranges are written as "[start - endInclusive]".
 */
val DataTime.logText: String get() = when (this) {
    is DataTimeInstant -> this.instant.toString()
    is DataTimeRange -> "[${this.range.start} - ${this.range.endInclusive}]"
}
