package com.weather.pangea.layer

import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

/**
 * Helper class to manage push layer
 */
internal class PushLayerSupport<T>(
    private val layer: PushLayerDelegate<T>,
    private val scope: CoroutineScope,
    private val failureCallback: (Any?) -> Unit
) {
    /**
     * The job of prefetching; the previous job is canceled when replaced
     */
    private var prefetchJob: Job? = null
        set(value) {
            // Assigning any value, including null, cancels the job being replaced, so a newer
            // prefetch always stops the older one.
            field?.cancel()
            field = value
        }

    /**
     * Current fetch progress
     */
    private var fetchProgress: FetchProgress<T>? by Delegates.observable(null) { _, _, _ -> }

    /**
     * Current prefetch progress for "preloading" purposes
     */
    private var preloadProgress: FetchProgress<T>? by Delegates.observable(null) { _, _, _ -> }

    /**
     * Current prefetch progress for "preloading next frames" purposes
     */
    private var prefetchProgress: FetchProgress<T>? by Delegates.observable(null) { _, _, _ -> }

    /**
     * Writes the message to all configured log writers if the severity is enabled
     */
    private inline fun log(severity: Severity, message: () -> String) {
        val tag = layer.tag
        val config = PangeaLogConfig
        if (config.minSeverity <= severity) {
            val text = message()
            val fullTag = "${config.tag}: $tag"
            for (writer in config.logWriterList) {
                writer.log(severity, text, fullTag, null)
            }
        }
    }

    private inline fun logDebug(message: () -> String) = log(Severity.Debug, message)

    private inline fun logVerbose(message: () -> String) = log(Severity.Verbose, message)

    /**
     * Creates and starts load request if the time is set
     */
    private fun load(viewport: MapViewport){
        (layer.displayTime)?.let { time ->

            val progress = layer.fetch(viewport, viewport.zoomLevel.toInt(), time, fetchProgress?.token) { latest ->
                onDisplayFetchUpdated(viewport, time, latest)
            }

            // A null progress means the delegate kept the existing request for the same token, so
            // the current fetch state is left as it is.
            if (progress != null) {
                logDebug { "${layer.id}: New display fetch started for $time with ${layer.describeProgress(progress)}" }

                // Progress is confirmed that is different
                fetchProgress = progress
                // No need to wait for response
                processLoadResult(progress, viewport)
            } else {
                // Fetch returned null, must continue using current job progress
                logVerbose { "${layer.id}: Reusing current display fetch" }
            }
        } ?: run {
            // Time is not set, means the layer is inactive
            if (fetchProgress != null) {
                // The previous request is only forgotten here; no explicit cancel call is made on
                // it.
                logDebug { "${layer.id}: Canceling display fetch due to layer not visible" }
                // Layer is becoming inactive, reset the progress!
                fetchProgress = null
            }
            // Inform the layer
            layer.setLoading(false)
            // Clear the current layer
            layer.render(null, viewport)
        }

        // Reset preload state (forget that fact there was a preloading process)
        preloadProgress = null
    }

    /**
     * Create preload request
     */
    private fun preload(viewport: MapViewport) {
        val time = layer.preloadTime
        if (time != null) {
            // Passing the previous token lets the delegate return null and keep reusing the
            // running preload instead of starting a new one.
            val currentPreload = layer.preload(viewport, viewport.zoomLevel.toInt(), time, preloadProgress?.token) { latest ->
                onPreloadFetchUpdated(time, latest)
            }

            if (currentPreload != null) {
                logDebug { "${layer.id}: New preload fetch started for $time with ${layer.describeProgress(currentPreload)}" }
                // Newer frame, so reset
                preloadProgress = currentPreload
                // Loading follows only the preload state; display fetch results are not rendered
                // while preloading.
                layer.setLoading(currentPreload.isPending)

            } else {
                // Fetch returned null, must continue using current job progress
                logVerbose { "${layer.id}: Reusing current preload fetch" }
            }
        } else {
            // Time is not set
            if (preloadProgress != null) {
                // Here time is always null, so the log message prints "null".
                logDebug { "${layer.id}: Canceling preload fetch due to layer not at $time" }
                // The layer if not at the prefetch time, be ready to use the given slot
                preloadProgress = null
            }
            layer.setLoading(false)
        }

        // Also cancel display fetch
        if (fetchProgress != null) {
            logDebug { "${layer.id}: Canceling delay fetch due to prefetch animation frame change to $time" }
        }
        // Preloading and display fetching are exclusive: entering the preload path always drops
        // the display progress, so the next load starts a fresh request with no token.
        fetchProgress = null

        // Nothing is displayed, so render the empty state
        if (layer.displayTime == null) {
            layer.render(null, viewport)
        }
    }

    /**
     * Handle fetch state update
     */
    private fun onDisplayFetchUpdated(viewport: MapViewport, time: Instant, latest: FetchProgress<T>) {
        logDebug { "${layer.id}: Display fetch updated for $time with ${layer.describeProgress(latest)}"}
        // Callback updates go through the same path as the first result, so the loading flag,
        // rendering and failure reporting stay consistent.
        processLoadResult(latest, viewport)
    }

    /**
     * Handle preload fetch state update
     */
    private fun onPreloadFetchUpdated(time: Instant, latest: FetchProgress<T>) {
        logDebug { "${layer.id}: Preload fetch updated for $time with ${layer.describeProgress(latest)}" }
        // Preload updates change only the loading flag; their results are never rendered.
        layer.setLoading(latest.isPending)
    }

    /**
     * General method to request update of the layer.
     */
    internal fun doUpdate(viewport: MapViewport) {
        // isPreloading picks exactly one path per update, and each path resets the other's
        // progress.
        if (layer.isPreloading) {
            preload(viewport)
        } else {
            load(viewport)
        }
    }

    /**
     * Process load result
     */
    private fun processLoadResult(progress: FetchProgress<T>, viewport: MapViewport) {
        // The loading flag is updated before the render check, so it changes even when the result
        // is skipped.
        layer.setLoading(progress.isPending)
        if (layer.shouldRender(progress)) {
            layer.render(progress.result, viewport)
        }
        // Failure is reported only once the fetch settles: the token when failed > 0, otherwise
        // null to signal success, for example failed = 0 gives null.
        if (!progress.isPending) {
            failureCallback.invoke(if (progress.failed > 0) progress.token else null)
        }
    }

    /**
     * Start preload action
     */
    internal fun prefetch(viewport: MapViewport) {
        val prefetchTime = layer.prefetchTime
        if (prefetchTime == null) {
            // No data to prefetch, so cancel all
            prefetchJob = null
            prefetchProgress = null
        } else {
            // The layer is configured to prefetch data, besides displaying it
            prefetchJob = scope.launch {
                // Runs in the coroutine, so the prefetch progress is updated asynchronously; a
                // null return keeps the previous progress and token.
                layer.preload(viewport, viewport.zoomLevel.toInt(), prefetchTime, prefetchProgress?.token)?.let {
                    prefetchProgress = it

                }
            }
        }
    }

    /**
     * Resets all fetch progress
     */
    internal fun deactivate() {
        // Only the progress references are cleared; prefetchJob is not cancelled here.
        fetchProgress = null
        preloadProgress = null
        prefetchProgress = null
    }
}
