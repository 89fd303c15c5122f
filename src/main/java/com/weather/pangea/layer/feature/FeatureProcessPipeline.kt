/*
 * Runs a layer's features through a FeatureProcessWork built from the filterer, comparator,
 * declutterer and clusterer, then passes the resulting features and clusters to displayFeatures.
 * Work equal to the last request is skipped. Sets smaller than backgroundThreshold are processed
 * on the caller's thread. Larger sets run in backgroundContext from a job launched in scope, and
 * each new request cancels the previous job. Once restarts have gone on past LONG_FILTER_THRESHOLD
 * without completing, new work is parked in pendingWork and runs after the active job displays its
 * result.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.LogWriter
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.data.Cluster
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.geography.Declutterer
import com.weather.pangea.map.MapRegion
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.time.timeSpanFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlin.coroutines.CoroutineContext
import kotlin.math.floor

/**
 * The longest the display may go without an update while background work keeps being restarted;
 * past it, new work waits for the running work instead.
 */
private val LONG_FILTER_THRESHOLD = TimeSpan(milliseconds = 500)

internal class FeatureProcessPipeline(
    private val scope: CoroutineScope,
    private var backgroundThreshold: Int,
    private val backgroundContext: CoroutineContext,
    private val layerId: String,
    private val displayFeatures: (Collection<Feature>, Set<Cluster<Feature>>) -> Unit
) {
    private var currentProcessStart: Instant? = null
    private var lastWork: FeatureProcessWork? = null
    private var pendingWork: FeatureProcessWork? = null
    private var featureProcessJob: Job? = null

    internal fun filter(
        features: Set<Feature>,
        region: MapRegion,
        filterer: FeatureFilterer?,
        comparator: Comparator<Feature>?,
        declutterer: Declutterer?,
        clusterer: FeatureClusterer?,
        clusterMinimumPoints: Int
    ) {
        // Flooring makes zooms of 7.2 and 7.6 both give a filterZoom of 7.0, so zoom changes
        // within one level don't change this field.
        filter(FeatureProcessWork(
            features = features,
            filterZoom = floor(region.zoomLevel),
            filterer = filterer,
            comparator = comparator,
            declutterer = declutterer,
            clusterer = clusterer,
            clusterMinimumPoints = clusterMinimumPoints
        ))
    }

    private fun filter(work: FeatureProcessWork) {
        if (lastWork == work) {
            logVerbose { "\"$layerId\": Skipping filtering and rendering because nothing changed" }
            return
        }

        // lastWork is recorded before processing starts, so repeating a request while its
        // background job is still running is skipped rather than restarted.
        lastWork = work

        if (!work.requiresProcessing) {
            logVerbose { "\"$layerId\": Skipping filtering because the layer doesn't require it" }
            // Cancels any background job so that it can't later display an older result over these
            // unprocessed features.
            completeFeatureProcessing()
            displayFeatures(work.features, emptySet())
            return
        }

        if (work.features.size >= backgroundThreshold) {
            logVerbose { "\"$layerId\": Doing filtering work on background thread due to number of features being ${work.features.size}" }

            val now = currentTime
            // currentProcessStart marks the first start in a run of restarted jobs and is cleared
            // only by completeFeatureProcessing. For example, with starts at 0, 200 and 600 ms and
            // no completion, the third request measures 600 ms, which exceeds 500 ms, so it is
            // queued.
            val start = currentProcessStart.let { if (it == null) { currentProcessStart = now; now } else it }
            // Stop restarting the work once the display has gone too long without an update
            if (timeSpanFrom(now, start) > LONG_FILTER_THRESHOLD) {
                logVerbose { "\"$layerId\": Queueing the filter work because we've canceled too many and have not updated the display" }
                pendingWork = work
                return
            }
            if (featureProcessJob?.isActive == true)
                logVerbose { "\"$layerId\": Canceling active filter work to start new work" }
            featureProcessJob?.cancel()
            pendingWork = null

            featureProcessJob = scope.launch {
                val completedWork = withContext(backgroundContext) {
                    // Processing receives a check that turns true once this job is canceled.
                    work.processFeatures { !isActive }
                }

                logVerbose { "\"$layerId\": Filtering changed from ${work.features.size} features to ${completedWork.first.size} features with ${completedWork.second.size} clusters" }
                displayFeatures(completedWork.first, completedWork.second)

                // Captures pendingWork before completeFeatureProcessing clears it. lastWork is
                // reset because it already equals the queued work, which would otherwise be
                // skipped.
                pendingWork.let { pendingWork ->
                    completeFeatureProcessing()
                    if (pendingWork != null) {
                        logVerbose { "\"$layerId\": Filtering pending work" }
                        lastWork = null
                        filter(pendingWork)
                    }
                }
            }
        } else {
            // Any background job is canceled first, so its stale result is not displayed after
            // this one.
            if (featureProcessJob?.isActive == true)
                logVerbose { "\"$layerId\": Canceling active filter work to start new work" }

            completeFeatureProcessing()

            val completedWork = work.processFeatures()
            logVerbose { "\"$layerId\": Filtering changed from ${work.features.size} features to ${completedWork.first.size} features with ${completedWork.second.size} clusters" }
            displayFeatures(completedWork.first, completedWork.second)
        }
    }

    private fun completeFeatureProcessing() {
        featureProcessJob?.cancel()
        pendingWork = null
        currentProcessStart = null
    }

    // Because the message is a lambda, the string is built only when verbose logging is enabled.
    private inline fun logVerbose(message: () -> String) {
        val config = PangeaLogConfig
        if (config.minSeverity <= Severity.Verbose) {
            val text = message()
            val tag = "${config.tag}: FeatureLayer"
            for (writer: LogWriter in config.logWriterList) {
                writer.log(Severity.Verbose, text, tag, null)
            }
        }
    }
}
