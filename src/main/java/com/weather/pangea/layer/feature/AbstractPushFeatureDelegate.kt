/*
 * Adapts a feature source to the push-layer delegate contract. Both fetch and preload forward the
 * viewport bounds, zoom, time and token to the same source fetch call. They differ only in
 * options: fetch takes dedupe and blend from the subclass, while preload turns both off and marks
 * the request as a preload. Both give the source a tile provider that asks the layer's map which
 * tiles cover the requested bounds and zoom.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.PushLayerDelegate
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchCallback
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureSource
import kotlinx.datetime.Instant

/**
 * Abstract base class for a weather feature data fetcher
 * that uses [FeatureSource] to get data.
 */
internal abstract class AbstractPushFeatureDelegate(
        private val source: FeatureSource,
        private val layer: Layer
) : PushLayerDelegate<Set<Feature>> {
    /** Disallow features with duplicate IDs. */
    internal abstract val dedupingEnabled: Boolean

    /** Blend overlapping features together. */
    internal abstract val blendingEnabled: Boolean

    /**
     * Copies the current map region with the requested bounds and zoom and lets the map calculate
     * the covering tiles as feature data tiles. It keeps only the tiles for which the source's
     * factory returns non-null. The cast restores the Set<Feature> type on the tiles
     * calculateTiles returns. With no map attached, the provider yields an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    private val tileProvider: (bounds: GeoBounds, zoom: Int, zoomRange: IntRange, tileSize: Size, tileScheme: TileScheme, factory: (DataTile<Set<Feature>>) -> DataTile<Set<Feature>>?) -> List<DataTile<Set<Feature>>> = { bounds, zoom, zoomRange, tileSize, tileScheme, factory ->
        layer.map?.let { it.calculateTiles(it.region.copy(bounds = bounds, zoomLevel = zoom.toDouble()), zoomRange, tileSize, tileScheme) { x, y, z, size -> DataTile<Set<Feature>>(x, y, z, size) }
            .mapNotNull { tile -> factory(tile as DataTile<Set<Feature>>) } } ?: emptyList()
    }

    override fun fetch(
            viewport: MapViewport,
            zoomLevel: Int,
            time: Instant,
            token: Any?,
            callback: FetchCallback<Set<Feature>>?
    ): FetchProgress<Set<Feature>>? {
        // Deduping and blending come from the subclass, and the token is passed through as the
        // layer key.
        return source.fetch(
                requestBounds = viewport.bounds,
                requestZoom = zoomLevel,
                options = FeatureFetchOptions(
                        dedupe = dedupingEnabled,
                        blend = blendingEnabled,
                        preload = false,
                        token = token,
                        time = time,
                        tileProvider = tileProvider),
                callback = callback)
    }

    override fun preload(
            viewport: MapViewport,
            zoomLevel: Int,
            time: Instant,
            token: Any?,
            callback: FetchCallback<Set<Feature>>?
    ): FetchProgress<Set<Feature>>? {
        // Preloading always skips deduping and blending, whatever the subclass settings are.
        return source.fetch(
                requestBounds = viewport.bounds,
                requestZoom = zoomLevel,
                options = FeatureFetchOptions(
                        dedupe = false,
                        blend = false,
                        preload = true,
                        token = token,
                        time = time,
                        tileProvider = tileProvider),
                callback = callback)
    }
}
