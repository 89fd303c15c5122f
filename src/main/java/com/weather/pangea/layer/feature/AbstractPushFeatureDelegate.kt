package com.weather.pangea.layer.feature

import com.weather.pangea.core.Size
import com.weather.pangea.data.Feature
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.geography.ChunkHandler
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoChunk
import com.weather.pangea.geography.GeoTile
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
) : PushLayerDelegate {
    /** Disallow features with duplicate IDs. */
    internal abstract val dedupingEnabled: Boolean

    /** Blend overlapping features together. */
    internal abstract val blendingEnabled: Boolean

    /**
     * Tiles come from the layer's map region with the requested bounds and zoom; with no map
     * attached no tiles are produced.
     */
    private val tileProvider: (bounds: GeoBounds, zoom: Int, zoomRange: IntRange, tileSize: Size, tileScheme: TileScheme, factory: ChunkHandler<GeoChunk>) -> List<GeoTile> = { bounds, zoom, zoomRange, tileSize, tileScheme, factory ->
        layer.map?.let { it.calculateTiles(it.region.copy(bounds, zoom), zoomRange, tileSize, tileScheme, factory) } ?: emptyList()
    }

    override fun fetch(
            viewport: MapViewport,
            zoomLevel: Int,
            time: Instant,
            region: Any?,
            callback: FetchCallback<Map<TimeSequence?, List<Feature>>?>
    ): FetchProgress {
        // Deduping and blending come from the subclass, and the region is passed through as the
        // layer key.
        return source.fetch(
                requestBounds = viewport.bounds,
                requestZoom = zoomLevel,
                options = FeatureFetchOptions(
                        dedupingEnabled = dedupingEnabled,
                        blendingEnabled = blendingEnabled,
                        isPreloading = false,
                        layerKey = region,
                        time = time,
                        tileCalculator = tileProvider),
                callback = callback)
    }

    /**
     * Preloading turns off deduping and blending whatever the subclass sets, and marks the request
     * as a preload; the callback may be null.
     */
    override fun preload(
            viewport: MapViewport,
            zoomLevel: Int,
            time: Instant,
            region: Any?,
            callback: FetchCallback<Map<TimeSequence?, List<Feature>>?>?
    ): FetchProgress {
        return source.fetch(
                requestBounds = viewport.bounds,
                requestZoom = zoomLevel,
                options = FeatureFetchOptions(
                        dedupingEnabled = false,
                        blendingEnabled = false,
                        isPreloading = true,
                        layerKey = region,
                        time = time,
                        tileCalculator = tileProvider),
                callback = callback)
    }
}
