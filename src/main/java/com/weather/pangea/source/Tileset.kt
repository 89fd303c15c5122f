package com.weather.pangea.source

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTime
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme

/**
 * The tiles of a raster at one [time]: URL templates with `{x}`, `{y}` and `{z}`, the zoom levels
 * and [bounds] they cover, their size and row scheme (WMTS when none is given).
 */
data class Tileset(
    val zoomRange: IntRange,
    val urls: List<String>,
    val tileSize: Size,
    private val scheme: TileScheme?,
    val bounds: GeoBounds,
    val time: DataTime?
) {
    /**
     * Computed on every read, so a null scheme always reads as WMTS, while copy() keeps the null.
     */
    val tileScheme: TileScheme get() = scheme ?: TileScheme.WMTS
}
