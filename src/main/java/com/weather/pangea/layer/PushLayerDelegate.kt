package com.weather.pangea.layer

import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import kotlinx.datetime.Instant

/**
 * API for representing the layer in the framework. Used mostly internally to reuse code of existing
 * layers.
 */
internal interface PushLayerDelegate<T> {

    /**
     * Layer id
     */
    val id: String

    /**
     * Log tag
     */
    val tag: String

    /**
     * Currently displayed time, or null if the layer is not visible.
     */
    val displayTime: Instant?

    /**
     * Time to preload data for
     */
    val preloadTime: Instant?

    /**
     * Currently loading preload data
     */
    val isPreloading: Boolean

    /**
     * Time to prefetch data for
     */
    val prefetchTime: Instant?

    /**
     * Sets the loading state
     */
    fun setLoading(loading: Boolean)

    /**
     * Render data on a viewport
     */
    fun render(result: T?, viewport: MapViewport)

    /**
     * Prefetch data on a viewport
     */
    fun preload(
        viewport: MapViewport,
        zoom: Int,
        time: Instant,
        token: Any?,
        callback: ((FetchProgress<T>) -> Unit)? = null
    ): FetchProgress<T>?

    /**
     * Start fetching data at viewport
     */
    fun fetch(
        viewport: MapViewport,
        zoom: Int,
        time: Instant,
        token: Any?,
        callback: ((FetchProgress<T>) -> Unit)?
    ): FetchProgress<T>?

    /**
     * Return false if you want to ignore the fetch result for some reason. Progress is arbitrary-result data class
     * produced by [fetch] or [preload] calls.
     */
    fun shouldRender(progress: FetchProgress<T>): Boolean {
        // Default renders every result; override to drop results such as stale or superseded
        // progress.
        return true
    }

    /**
     * Describes progress
     */
    fun describeProgress(progress: FetchProgress<T>): String
}
