/*
 * Turns a tileset into the tiles covering the current map view, requests them from the raster
 * source, and reports results through the callback and loading state through an event source. One
 * fetch progress is kept at a time. A new one disposes the previous, whose token is passed in the
 * next request's options. Fetching happens only while active; when inactive, or with a null
 * tileset, progress is dropped and loading is set false. activate, changeBlend and the fetch calls
 * all use the same stored tileset.
 */
package com.weather.pangea.mapbox.raster

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.raster.RasterFetchOptions
import com.weather.pangea.source.raster.RasterSource

internal class RasterFetcher(
    private val map: AbstractMapboxViewport,
    private val source: RasterSource,
    private val preload: Boolean,
    private var blend: Boolean,
    private val callback: (Tileset?, List<DataTile<RasterTileData>>) -> Unit = { _, _ -> }
) : Activatable {
    private val isLoadingSource = createEventSource<Boolean>()
    private var isLoading by event(isLoadingSource, false)
    private var progress: FetchProgress<List<DataTile<RasterTileData>>>? = null
        set(value) {
            // The old progress is disposed only when a different value replaces it, so assigning
            // null releases the current request.
            if (field != value) {
                field?.dispose()
                field = value
            }
        }
    private var tileset: Tileset? = null
    private var failureListener: (Any?) -> Unit = { }
    val isLoadingChanged: EventSource<Boolean>
        get() = isLoadingSource
    var isActive = false
        private set

    internal fun fetch(tileset: Tileset?, bindStarted: Boolean) {
        val hasTilesetChanged = tileset != this.tileset
        val previousProgress = progress
        this.tileset = tileset
        if (tileset != null && isActive) {
            val mapboxDataTiles = map.coveringTiles(
                tileset.tileSize.width.toInt(),
                tileset.zoomRange.first,
                tileset.zoomRange.last,
                true
            ).map {
                DataTile<RasterTileData>(
                    x = it.x,
                    // TMS rows are counted from the bottom
                    y = if (tileset.tileScheme == TileScheme.TMS) (1 shl it.z.toInt()) - it.y - 1 else it.y,
                    z = it.z.toInt(),
                    size = tileset.tileSize,
                    time = tileset.time,
                    scheme = tileset.tileScheme
                )
            }
            source.fetch(
                mapboxDataTiles,
                RasterFetchOptions(blend, preload, progress?.token)
            ) {
                // The tileset is read from the field rather than captured, so late results are
                // reported under whatever tileset is current.
                isLoading = it.isPending
                callback(this.tileset, it.result)
                if (!isLoading) {
                    // The listener runs only once loading stops. It gets the token when any tile
                    // failed and null otherwise.
                    failureListener(it.token.takeIf { _ -> it.failed > 0 })
                }
            }?.also {
                progress = it
                isLoading = it.isPending
                if (!isLoading) {
                    failureListener(it.token.takeIf { _ -> it.failed > 0 })
                }
            }
        } else {
            progress = null
            isLoading = false
        }
        // The callback also fires without new data. For example, a null tileset sends an empty
        // list, which lets the renderer clear the source.
        if (bindStarted || hasTilesetChanged || progress != previousProgress) {
            callback(tileset, progress?.result.orEmpty())
        }
    }

    override var isDisposed: Boolean = false
        private set

    internal fun attachFailureListener(listener: (Any?) -> Unit) {
        failureListener = listener
    }

    internal fun changeBlend(blend: Boolean) {
        this.blend = blend
        // Refetches the current tileset so the new blend flag takes effect at once.
        fetch(tileset, bindStarted = false)
    }

    override fun activate() {
        isActive = true
        fetch(tileset, bindStarted = false)
    }

    override fun deactivate() {
        isActive = false
        progress = null
        isLoading = false
    }

    override fun dispose() {
        progress = null
        // Completing the source ends loading events for subscribers such as the adapter's
        // isLoadingChanged.
        isLoadingSource.complete()
        isDisposed = true
    }
}
