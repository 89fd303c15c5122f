/*
 * Holds one parsed time range with optional runtime and iteration, and pairs it with a
 * caller-supplied validity when build produces a DataTimeRange.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.data.DataTimeRange
import com.weather.pangea.data.Validity
import kotlinx.datetime.Instant

/**
 * used for de-serializing [FeatureTimeMode.RANGE] modes
 */
internal class SunFeatureDataTimeRangeProxy(
    override val timeString: String,
    private val range: ComparableRange<Instant>,
    private val runtime: Instant?,
    private val iteration: Int?,
) : SunFeatureDataTimeProxy {

    init {
        // Equal start and end pass as a single-instant range, while a reversed range throws
        // IllegalArgumentException at construction.
        require(range.start <= range.endInclusive) { "time range is invalid, $range" }
    }

    override fun build(validity: Validity): DataTimeRange {
        return DataTimeRange(range, validity, runtime, iteration)
    }
}
