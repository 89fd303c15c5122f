package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/** What a [LoadingDataTileCache] lookup found: the cached tile, or a started load. */
internal sealed class CacheResult<T>

/**
 * The tile was already cached, and no load was started.
 */
internal class CacheHit<T>(val tile: DataTile<T>) : CacheResult<T>()

/** A load was started; [placeholder] is the nearest cached ancestor, when asked for. */
internal class CacheMiss<T>(
    val request: LoadingDataTileCache.TileRequest,
    val placeholder: DataTile<T>?
) : CacheResult<T>()
