/*
 * Keeps loaded tiles in a size-limited cache keyed in one fixed scheme, and starts coroutine loads
 * for misses. findTile converts the requested tile into that scheme and looks it up. On a miss it
 * may offer the nearest cached ancestor as a placeholder while loadTile runs. Every tile handed
 * back is converted to the caller's scheme. Only LOADED tiles enter the cache, and cleanupCache
 * prunes them by time.
 */
package com.weather.pangea.source

import com.weather.pangea.core.Cache
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.coroutines.RefCountedSuspension
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.TileState
import com.weather.pangea.geography.TileScheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Wrapper class for dealing with a cache of DataTiles and generating missing DataTiles using a loading method
 */
internal class LoadingDataTileCache<T>(
    private val scope: CoroutineScope,
    tileLimit: Int,
    private var scheme: TileScheme,
    private val tileLoader: suspend (DataTile<T>) -> DataTile<T>,
) {
    internal val cache = Cache<DataTile<T>, DataTile<T>>(tileLimit)
    /**
     * Setting tileLimit pushes the new value to the cache's limit.
     */
    internal var tileLimit: Int by PropertyDelegates.onChanged(tileLimit) { cache.limit = it }
    private val suspension = RefCountedSuspension<DataTile<T>>(scope)

    internal val removed get() = cache.removed

    internal fun findTile(
        tile: DataTile<T>,
        usePlaceholder: Boolean,
        loadCallback: (DataTile<T>, DataTile<T>) -> Unit,
    ): CacheResult<T> {
        // Lookups and loads always use the cache's scheme, never the caller's.
        val targetTile = tile.changeScheme(scheme)
        val result = cache[targetTile]
        return if (result != null) {
            val newTile = result.changeScheme(tile.scheme)
            CacheHit(newTile)
        } else {
            val placeholder = if (usePlaceholder) {
                findPlaceholder(targetTile)
            } else {
                null
            }
            // A miss always starts a load, even when a placeholder was found. The callback gets
            // the caller's original tile and the result converted to the caller's scheme.
            val requests = loadTile(targetTile, usePlaceholder) { resultTile ->
                loadCallback(tile, resultTile.changeScheme(tile.scheme))
            }
            CacheMiss(requests, placeholder?.changeScheme(tile.scheme))
        }
    }

    /**
     * Walks up the parent chain and returns the first ancestor found in the cache. For example, it
     * returns the grandparent when the parent is not cached. It returns null when no ancestor is
     * cached.
     */
    private fun findPlaceholder(tile: DataTile<T>): DataTile<T>? {
        var parent = tile.parent
        while (parent != null) {
            val cached = cache[parent]
            if (cached != null) return cached
            parent = parent.parent
        }
        return null
    }

    private fun loadTile(
        tile: DataTile<T>,
        addPlaceholders: Boolean,
        loadCallback: (DataTile<T>) -> Unit,
    ): TileRequest {
        val request = TileRequest()
        request.job = scope.launch {
            // Loads for the tile go through suspension, which runs tileLoader.
            val loadedTile = suspension.execute(tile) {
                tileLoader(tile)
            }
            // Failed tiles are not cached, so a later findTile for the same tile starts a new
            // load.
            if (loadedTile.state == TileState.LOADED) {
                cache.add(loadedTile, loadedTile)
            }
            // When placeholders are allowed, whatever tile came back is accepted and its state is
            // used.
            if (!addPlaceholders && loadedTile != tile) {
                // A different tile than the requested one came back, so the request counts as failed
                request.state = TileState.FAILED
                loadCallback(tile.changeState(TileState.FAILED))
            } else {
                request.state = loadedTile.state
                loadCallback(loadedTile)
            }
        }
        return request
    }

    internal fun cleanupCache(timesToKeep: Iterable<DataTime>) {
        // Removes every cached tile whose time is not in timesToKeep. An empty timesToKeep empties
        // the cache.
        cache.keys.filter {
            it.time !in timesToKeep
        }.let { oldTiles ->
            cache.remove(oldTiles)
        }
    }

    /**
     * Tracks one load. state starts at LOADING and is set when the coroutine finishes. job is
     * assigned in loadTile right after construction, so calling cancel before that would throw,
     * because job is lateinit.
     */
    internal class TileRequest {
        internal lateinit var job: Job

        internal var state = TileState.LOADING

        internal val isComplete: Boolean
            get() = state == TileState.LOADED

        internal val isPending: Boolean
            get() = state == TileState.LOADING

        internal val isFailed: Boolean
            get() = state == TileState.FAILED

        internal fun cancel() {
            job.cancel()
        }
    }

    fun dispose() {
        cache.dispose()
    }
}
