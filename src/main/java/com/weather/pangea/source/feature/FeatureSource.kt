package com.weather.pangea.source.feature

import com.weather.pangea.core.EventSource
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Source
import com.weather.pangea.time.getCurrentTime
import kotlinx.datetime.Instant

/**
 * Feature sources fetch features by bounds and zoom, and notify when expired features are removed.
 */
abstract class FeatureSource(id: String) : Source(id) {
    fun fetch(
        requestBounds: GeoBounds,
        requestZoom: Int,
        options: FeatureFetchOptions,
        callback: ((FetchProgress<Set<Feature>>) -> Unit)?
    ) =
        fetch(requestBounds, requestZoom, options.time ?: getCurrentTime(), options, callback)

    /**
     * Fetch features within [bounds], at [zoom], with [options]. Returns null when the request is
     * the same as the one of [FeatureFetchOptions.token], whose progress then stays current.
     */
    abstract fun fetch(
        bounds: GeoBounds,
        zoom: Int,
        time: Instant,
        options: FeatureFetchOptions,
        onLoadingChanged: ((FetchProgress<Set<Feature>>) -> Unit)?
    ): FetchProgress<Set<Feature>>?

    /**
     * An [EventSource] for notifying when features have expired and been purged from the cache.
     * Events contain a Collection of the removed features.
     */
    abstract val removed: EventSource<Collection<Feature>>

    private companion object {
        /**
         * Covers every non-negative zoom level.
         */
        private val DEFAULT_ZOOM_RANGE: IntRange = 0..Int.MAX_VALUE
    }
}

/** The features a [FeatureSource] offers. */
typealias FeatureSourceFeature = Feature
