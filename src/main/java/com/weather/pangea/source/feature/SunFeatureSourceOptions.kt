package com.weather.pangea.source.feature

import com.weather.pangea.data.Validity
import com.weather.pangea.source.Source
import com.weather.pangea.time.TimeSpan
import kotlin.coroutines.CoroutineContext
import kotlin.ranges.IntRange
import kotlinx.coroutines.Dispatchers

/**
 * Options controlling instantiation of a SunFeatureSource mapping.
 *
 * @property validity (Nullable) Default validity.
 *
 * @param endpoint URL for the SunFeature endpoint.
 *
 * @constructor Creates an options object configuring a SunFeature mapping source.
 */
class SunFeatureSourceOptions {

    /**
     * See [Source.coroutineContext].
     */
    val coroutineContext: CoroutineContext = Dispatchers.Main

    /**
     * Starts unfiltered and only changes through withFilter, so callers chain builders rather than
     * assign.
     */
    var filter: Filter = Source.unfiltered()
        private set

    /**
     * Null means no default validity was configured.
     */
    var validity: Validity? = null
        private set

    /**
     * See [Source.id].
     */
    val id: String? = null

    /**
     * See [Source.zoomRange].
     */
    val zoomRange: IntRange? = null

    /**
     * See [Source.keyZoomLevels].
     */
    val keyZoomLevels: List<Int>? = null

    /**
     * See [Source.pollingRate].
     */
    val pollingRate: TimeSpan? = null

    /**
     * See [Source.earliestValidity].
     */
    val earliestValidity: Validity? = null

    /**
     * See [Source.latestValidity].
     */
    val latestValidity: Validity? = null

    /**
     * See [Source.validityPrecision].
     */
    val validityPrecision: TimeSpan? = null

    /**
     * Unlike most options here, this one is non-null with a fixed default instead of deferring to
     * the source.
     */
    val slideSequence: Boolean = true

    /**
     * See [Source.declutterEnabled].
     */
    val declutterEnabled: Boolean? = null

    /**
     * Null leaves the tile limit unset.
     */
    val tileLimit: Int? = null

    /**
     * URL for the SunFeature endpoint.
     */
    var endpoint: String? = null
        /**
         * Set only through withEndpoint; stays null until then, so consumers must handle a missing
         * endpoint.
         */
        private set

    /**
     * See [FeatureSourceOptions.withValidity].
     */
    fun withValidity(validity: Validity?): SunFeatureSourceOptions = apply {
        // Passing null clears a previously set validity.
        this.validity = validity
    }

    /**
     * URL for the SunFeature endpoint.
     */
    fun withEndpoint(endpoint: String): SunFeatureSourceOptions = apply {
        this.endpoint = endpoint
    }

    /**
     * See [FeatureSourceOptions.withFilter].
     */
    fun withFilter(filter: Filter): SunFeatureSourceOptions = apply {
        this.filter = filter
    }
}
