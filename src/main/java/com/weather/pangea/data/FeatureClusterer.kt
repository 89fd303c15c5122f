package com.weather.pangea.data

import com.weather.pangea.core.Bounds
import com.weather.pangea.core.QuadTree
import com.weather.pangea.geography.MercatorProjection
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.pow

/**
 * Groups features that lie close together on the screen. Taken in the given order, each feature
 * not yet grouped gathers the ungrouped features whose centers lie within [spread] pixels of its
 * own, on both axes, at the zoom level; when they number at least the minimum, they become one
 * cluster at the first feature's center.
 *
 * @property spread the distance in pixels within which features cluster
 */
class FeatureClusterer(val spread: Double) {
    /**
     * @param minimumPoints the fewest features that make a cluster
     * @param isCancelled polled for each feature; once true, clustering stops with a
     * [CancellationException]
     * @return the features left single, in the given order, and the clusters
     */
    fun cluster(
        features: List<Feature>,
        zoom: Double,
        minimumPoints: Int,
        isCancelled: () -> Boolean = { false }
    ): Pair<List<Feature>, Set<FeatureGroup>> {
        // World width in pixels at this zoom is 256 * 2^zoom, e.g. 1024 at zoom 2.
        val worldSize = TILE_SIZE * 2.0.pow(zoom)
        val tree = QuadTree(Bounds(0.0, 0.0, worldSize, worldSize))
        val centers = features.associateWith { MercatorProjection.convertToPixel(it.bounds.center, zoom) }
        centers.forEach { (feature, center) -> tree.add(center, feature) }
        val grouped = mutableSetOf<Feature>()
        val clusters = mutableSetOf<FeatureGroup>()
        for (feature in features) {
            // The check comes before the grouped skip, so cancellation is seen between any two
            // features.
            if (isCancelled()) throw CancellationException("Clustering was cancelled")
            if (feature in grouped) continue
            val center = centers.getValue(feature)
            // The area is a square, not a circle: spread applies to each axis separately.
            val area = Bounds(center.x - spread, center.y - spread, center.x + spread, center.y + spread)
            // The tree query is broad; the exact contains check and the grouped filter narrow it
            // down.
            val near = tree.retrieve(area).map { it as Feature }
                .filter { it !in grouped && area.contains(centers.getValue(it)) }
            // near includes the seed feature itself, so with minimumPoints 1 every ungrouped
            // feature becomes a cluster.
            if (near.size >= minimumPoints) {
                // Grouped features never seed or join a later cluster.
                grouped += near
                clusters += FeatureGroup(feature.bounds.center, near.toSet())
            }
        }
        return features.filter { it !in grouped } to clusters
    }

    private companion object {
        const val TILE_SIZE = 256.0
    }
}
