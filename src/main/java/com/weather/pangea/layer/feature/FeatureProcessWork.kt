package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.geography.Declutterer
import kotlin.coroutines.cancellation.CancellationException

/**
 * One pass of a [FeatureLayer]'s features through filtering, sorting, decluttering and clustering
 * at the whole zoom level [filterZoom]. Equal works give equal results, so a repeated one is
 * skipped.
 *
 * @property clusterMinimumPoints the fewest features that make a cluster
 */
internal data class FeatureProcessWork(
    val features: Set<Feature>,
    val filterZoom: Double,
    val filterer: FeatureFilterer?,
    val comparator: Comparator<Feature>?,
    val declutterer: Declutterer?,
    val clusterer: FeatureClusterer?,
    val clusterMinimumPoints: Int
) {
    /**
     * False when no step is set. The features would then pass through unchanged, so the pass can
     * be skipped.
     */
    val requiresProcessing: Boolean
        get() = filterer != null || comparator != null || declutterer != null || clusterer != null

    /**
     * Runs the steps in order: the filterer keeps what it accepts, the comparator puts the
     * features in priority order, the declutterer drops those that collide with a feature of
     * higher priority, and the clusterer groups the features that lie close together.
     *
     * @param isCancelled polled along the way; once true the work stops with a
     * [CancellationException]
     * @return the single features left and the clusters
     */
    fun processFeatures(isCancelled: () -> Boolean = { false }): Pair<Collection<Feature>, Set<FeatureGroup>> {
        fun checkCancelled() {
            if (isCancelled()) throw CancellationException("Feature processing was cancelled")
        }
        // Copying the set to a list fixes an order for the steps. Without a comparator, that is
        // the set's iteration order.
        var result: List<Feature> = features.toList()
        filterer?.let { filterer ->
            result = result.filter { checkCancelled(); filterer.filter(it, filterZoom) }
        }
        // Sorting cannot be interrupted, so cancellation is checked once, just before it.
        checkCancelled()
        comparator?.let { result = result.sortedWith(it) }
        declutterer?.let { declutterer ->
            result = declutterer.declutter(result, filterZoom) { checkCancelled(); it.bounds }
        }
        checkCancelled()
        // The clusterer polls isCancelled itself. Without a clusterer, every feature stays single
        // and the cluster set is empty.
        return clusterer?.cluster(result, filterZoom, clusterMinimumPoints, isCancelled) ?: (result to emptySet())
    }
}
