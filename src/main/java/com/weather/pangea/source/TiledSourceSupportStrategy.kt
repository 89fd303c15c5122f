package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/** Loads one tile for a [TiledSourceSupport], returning it LOADED with its data, or FAILED. */
internal interface TiledSourceSupportStrategy<T> {
    /**
     * Suspends until the tile's load ends, whichever state it ends in.
     */
    suspend fun downloadTile(tile: DataTile<T>): DataTile<T>
}
