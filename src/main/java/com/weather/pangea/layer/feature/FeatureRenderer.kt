/*
 * Turns features and clusters into overlays for a platform shape adapter, caching one overlay
 * group per feature or cluster so that ones seen before are not restyled. changeRegion records the
 * new zoom and tile bounds, and processRegionChange then applies them. It re-runs updateOverlays
 * if the bounds moved, or only tells the adapter about a zoom change. updateOverlays skips
 * repeated inputs, drops vanished clusters and styles the visible subset. Change notifications
 * from overlay groups are forwarded to the adapter, and its processUpdates calls are batched
 * through the coroutine scope.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.layer.overlay.ShapeAdapter
import com.weather.pangea.map.MapRegion
import com.weather.pangea.overlay.Overlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Responsible for tracking overlays for maps layers that render features. Features are styled to a
 * set of overlays and the resulting overlays are converted to platform overlays and added to maps.
 */
class FeatureRenderer(
    private val featureStyler: FeatureStyler,
    private val clusterStyler: ClusterStyler,
    private val scope: CoroutineScope,
    private val layerId: String,
    private val adapterProvider: () -> ShapeAdapter?,
) {
    /**
     * Whole-number map zoom set by changeRegion; it is stored in each RenderWork so
     * processRegionChange can detect zoom-only changes.
     */
    private var zoomLevel: Int = 0

    /**
     * Replaced on each styling pass with the union of the visible feature and cluster overlays.
     */
    internal var currentOverlays: Set<Overlay> = setOf()
        private set

    /**
     * Holds the update subscription of every live group; a disposed group removes its own.
     */
    private val overlayChangedDisposable = CompositeDisposable()
    private val featureOverlayMap = mutableMapOf<Feature, OverlayGroup>()
    private val clusterOverlayMap = mutableMapOf<FeatureGroup, OverlayGroup>()

    private var bounds: GeoBounds = GeoBounds.WORLD
    /**
     * True from the launch of a batch coroutine until it finishes, so a burst of overlay changes
     * leads to one processUpdates call.
     */
    private var overlayUpdatesPending = false

    // Remembers the last features rendered. Necessary to restyle in cases where the style changes
    private var lastRender: RenderWork? = null

    // Helpers

    private fun style(features: Collection<Feature>, clusters: Set<FeatureGroup>) {
        // Filter objects that lie outside the visible bounds
        val visibleFeatures = features.asSequence()
            .filter { bounds.intersects(it.bounds, true) }
        // count() evaluates the lazy filter on its own, apart from the styling pass below.
        Logger.v("FeatureLayer") { "$layerId: Visible bounds filtering changed feature count from ${features.size} to ${visibleFeatures.count()}" }

        currentOverlays =
            (visibleFeatures.flatMap {
                // Cached groups are reused; a new group stays cached until removeFeature, clear or
                // dispose.
                val group = featureOverlayMap[it] ?: styleFeature(it).also { group ->
                    Logger.v("FeatureLayer") { "$layerId: Feature, ${it.id} styled to ${group.overlays.size} overlays" }
                    featureOverlayMap[it] = group
                }
                group.overlays
            } + clusters.asSequence()
                .filter { bounds.contains(it.origin, true) }
                .flatMap {
                    val group = clusterOverlayMap[it] ?: styleCluster(it).also { group ->
                        clusterOverlayMap[it] = group
                    }
                    group.overlays
                }).toHashSet()
        Logger.v("FeatureLayer") { "$layerId: Styled ${features.size} features and ${clusters.size} clusters to ${currentOverlays.size} overlays" }
        // With no adapter, currentOverlays is still computed but nothing is drawn.
        adapterProvider()?.renderOverlays(currentOverlays)
    }

    internal fun removeFeature(feature: Feature) {
        // An unknown feature makes remove return null, so nothing is disposed.
        featureOverlayMap.remove(feature)?.dispose()
    }

    internal fun clear() {
        // Groups are copied out first so they can still be disposed after both maps are emptied.
        val oldGroups = featureOverlayMap.values + clusterOverlayMap.values
        featureOverlayMap.clear()
        clusterOverlayMap.values.clear()
        oldGroups.forEach { it.dispose() }
    }

    private fun OverlayGroup.dispose() {
        // Unsubscribing first stops changes on removed overlays from reaching the adapter.
        overlayChangedDisposable -= updateDisposable
        overlays.forEach {
            it.feature = null
            adapterProvider()?.removeOverlay(it)
        }
    }

    // Exposed internal interface

    internal fun updateOverlays(features: Collection<Feature>, clusters: Set<FeatureGroup>) {
        val previousRender = lastRender

        // When RenderWork reports the same inputs and bounds, styling and pruning are skipped.
        if (previousRender != null && previousRender.isSameRender(features, clusters, bounds)) {
            return
        }

        // For example, cached clusters {A, B} and a new set {B} dispose A and keep B. Features are
        // pruned only through removeFeature.
        clusterOverlayMap.keys.minus(clusters).forEach { clusterOverlayMap.remove(it)!!.dispose() }

        lastRender = RenderWork(features, clusters, zoomLevel, bounds)

        style(features, clusters)
    }

    /**
     * Restyles the last features that were rendered on the map. This should be called when some global condition
     * changes, like a style update.
     */
    internal fun restyle() {
        lastRender?.let {
            // Reuses cached groups, with the features, clusters and bounds of the last render.
            style(it.features, it.clusters)
        }
    }

    internal fun changeRegion(region: MapRegion) {
        // Truncation turns 5.7 into 5, so the tile bounds below use zoom 4; a zoom of 0.5 gives 0,
        // and 0 - 1 is raised back to 0.
        zoomLevel = region.zoomLevel.toInt()
        // Scale geo bound down for feature zoom factor (subtract one from map zoom v tile zoom)
        bounds = MercatorProjection.calculateTileBounds(region.bounds, (zoomLevel - 1).coerceAtLeast(0))
    }

    /**
     * Does nothing before the first render. It reads the state set by changeRegion.
     */
    internal fun processRegionChange() {
        val lastRender = lastRender ?: return
        // A change of bounds takes priority; a change of zoom alone only updates the record and
        // notifies the adapter.
        if (lastRender.bounds != bounds) updateOverlays(lastRender.features, lastRender.clusters)
        else if (lastRender.zoomLevel != zoomLevel) {
            this.lastRender = lastRender.copy(zoomLevel = zoomLevel)
            adapterProvider()?.processZoomChange()
        }
    }

    // Applying and updating overlays

    private fun styleFeature(feature: Feature): OverlayGroup {
        val overlays = featureStyler.style(feature)
        // Dispose later clears this link back to the feature.
        overlays.forEach { it.feature = feature }

        return createOverlayGroup(overlays)
    }

    private fun styleCluster(cluster: FeatureGroup): OverlayGroup {
        val overlays = clusterStyler.style(cluster)

        return createOverlayGroup(overlays)
    }

    /**
     * 1. Sets up OverlayGroup
     * 2. Connects to overlayChangedDisposable for disposal
     */
    private fun createOverlayGroup(overlays: List<Overlay>): OverlayGroup {

        // Runs for each changed overlay: it updates that overlay now and schedules a batched
        // processUpdates.
        return OverlayGroup(overlays = overlays) { overlay ->
            adapterProvider()?.updateOverlay(overlay)
            notifyUpdate()
        }.also { overlayChangedDisposable += it.updateDisposable }
    }

    private fun notifyUpdate() {
        if (!overlayUpdatesPending) {
            overlayUpdatesPending = true
            // The flag is reset only after processUpdates returns, so changes in the meantime do
            // not launch another coroutine.
            scope.launch {
                adapterProvider()?.processUpdates()
                overlayUpdatesPending = false
            }
        }
    }

    // Disposal

    internal fun dispose() {
        // Ends every group's change subscription with one call.
        overlayChangedDisposable.dispose()

        featureOverlayMap.values.asSequence().flatMap { it.overlays }.forEach { it.feature = null }
        featureOverlayMap.clear()
    }
}
