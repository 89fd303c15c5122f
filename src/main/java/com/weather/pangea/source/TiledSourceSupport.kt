/*
 * Serves tile fetches through a LoadingDataTileCache. Each requested tile is either taken from the
 * cache or replaced by a placeholder plus a download request made through the strategy. A
 * TileResultBuilder chosen from the preload and blend flags assembles the result list, and later
 * downloads feed the same builder and report progress again through the callback. The tile limit
 * is an event-backed property that is pushed into the cache through its own event, and complete
 * ends that event and disposes the cache.
 */
package com.weather.pangea.source

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.geography.TileScheme
import kotlinx.coroutines.CoroutineScope

internal class TiledSourceSupport<T>(
    scope: CoroutineScope,
    tileScheme: TileScheme,
    initialTileLimit: Int,
    private val strategy: TiledSourceSupportStrategy<T>
) {
    private val tileLimitSource = createEventSource<Int>()
    /**
     * Only positive values or -1 pass the check.
     */
    private var tileLimit by tileLimitSource.event(initialTileLimit) {
        require(it > 0 || it == -1) { "$it is invalid tileLimit" }
    }
    private val cache = LoadingDataTileCache(scope, initialTileLimit, tileScheme, { strategy.downloadTile(it) })

    init {
        // Keeps the cache limit in step with every later tileLimit change.
        tileLimitChanged.subscribe { cache.tileLimit = it }
    }

    internal val tileLimitChanged: EventSource<Int>
        get() = tileLimitSource

    fun fetch(
        tiles: List<DataTile<T>>,
        blend: Boolean,
        preload: Boolean,
        token: Any?,
        callback: (FetchProgress<List<DataTile<T>>>) -> Unit
    ): FetchProgress<List<DataTile<T>>>? =
        fetch(tiles, blend, preload, token, null, callback)

    private fun fetch(
        tiles: Collection<DataTile<T>>,
        blend: Boolean,
        preload: Boolean,
        token: Any?,
        time: DataTime?,
        onLoadingChanged: (FetchProgress<List<DataTile<T>>>) -> Unit
    ): LoadingDataTileCacheProgress<List<DataTile<T>>>? {
        // avoid re-issuing duplicate requests
        val blend = blend && !preload
        // Blending was already turned off for preloads, so the token matches only an identical
        // tile collection with the same effective flags, and that repeated request returns null.
        val newToken = Triple(tiles, blend, preload)
        if (token == newToken) return null

        // create the tileResult
        val tileResultBuilder: TileResultBuilder<T> = when {
            // Preload wins over blend when both are set.
            preload -> PreloadTileResultBuilder()
            blend -> BlendingTileResultBuilder(tiles.size)
            else -> NonBlendingTileResultBuilder(tiles.size)
        }

        // create request and callback with dynamic reference to each other that can be initialized
        // after returning from the fetch request when the placeholder tiles are returned
        var progress: LoadingDataTileCacheProgress<List<DataTile<T>>>? = null
        // A tile that arrives before progress is assigned is still added to the builder but sends
        // no notification; the first build below then includes it.
        val callback: (requestedTile: DataTile<T>, loadedTile: DataTile<T>) -> Unit = { requestedTile, loadedTile ->
            tileResultBuilder.addFetched(requestedTile, loadedTile)
            progress?.let {
                it.result = tileResultBuilder.build()
                onLoadingChanged(it)
            }
        }

        // call the cache's fetch method and correctly assemble the tile results
        val requests = tiles.map {
            // Hits add their loaded tile directly and yield a null request; misses add a
            // placeholder and yield the request to run.
            when (val fetch = cache.findTile(it, blend, callback)) {
                is CacheHit -> {
                    tileResultBuilder.add(fetch.tile)
                    null // no request to be made
                }
                is CacheMiss -> {
                    tileResultBuilder.addPlaceholder(it, fetch.placeholder)
                    fetch.request
                }
            }
        }
        // The initial result holds cached tiles and placeholders, and the token is kept so a later
        // identical fetch can be spotted.
        progress = LoadingDataTileCacheProgress(requests, newToken, tileResultBuilder.build(), time)
        return progress
    }

    internal fun complete() {
        tileLimitSource.complete()
        cache.dispose()
    }
}
