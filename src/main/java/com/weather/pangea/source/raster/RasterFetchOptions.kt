package com.weather.pangea.source.raster

import com.weather.pangea.core.Tile
import com.weather.pangea.data.DataTime
import com.weather.pangea.geography.TileScheme
import kotlin.jvm.functions.Function6
import kotlinx.datetime.Instant

/**
 * The [RasterFetchOptions] contains the required properties to make fetching more configurable
 * at runtime.
 *
 * @property blend If `true` the [RasterSource] is permitted to blend the tiles.
 * @property preload If `true` the [RasterSource] is instructed to preload the current tile list.
 */
data class RasterFetchOptions(
        val blend: Boolean = true,
        val preload: Boolean = false,
        val token: Any? = null,
        private val time: Instant? = null,
        private val tileProvider: Function6<Int, Int, Int, DataTime?, TileScheme, Boolean, Tile?>? = null
) {
    /**
     * This overload leaves time at its default of null and tileProvider null, matching the
     * three-argument form.
     */
    constructor(blend: Boolean, preload: Boolean, token: Any?) : this(blend, preload, token, tileProvider = null)
}
