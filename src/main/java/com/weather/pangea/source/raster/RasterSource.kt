package com.weather.pangea.source.raster

import android.graphics.Bitmap
import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Source
import com.weather.pangea.source.Tiled

/**
 * A source of raster tiles of [tileSize] over [zoomRange], looked up by time through [findTileset]
 * and loaded with [fetch].
 */
abstract class RasterSource(id: String) : Source(id), Tiled {
    abstract val tileSize: Size
    abstract val zoomRange: IntRange

    /**
     * Fetches [tiles], calling [callback] as loads end. Returns null when the request is the same
     * as the one of [RasterFetchOptions.token], whose progress then stays current.
     */
    abstract fun fetch(
        tiles: List<DataTile<Bitmap>>,
        options: RasterFetchOptions,
        callback: (FetchProgress<List<DataTile<Bitmap>>>) -> Unit
    ): FetchProgress<List<DataTile<Bitmap>>>?
}
