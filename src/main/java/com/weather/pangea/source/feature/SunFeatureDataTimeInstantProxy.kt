/*
 * Holds a time string with its instant, optional runtime and iteration, and builds a
 * DataTimeInstant from them for the given validity.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Validity
import kotlinx.datetime.Instant

class SunFeatureDataTimeInstantProxy(
    override val timeString: String,
    private val instant: Instant,
    private val runtime: Instant?,
    private val iteration: Int?
) : SunFeatureDataTimeProxy {
    override fun build(validity: Validity): DataTimeInstant = DataTimeInstant(instant, validity, runtime, iteration)
}
