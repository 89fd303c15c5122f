/*
 * Passes fetched tiles to the custom source only when they are for the displayed tileset. Tiles
 * for another tileset leave the source as it is while it still holds the displayed tileset or
 * holds nothing; otherwise they clear it.
 */
package com.weather.pangea.mapbox.raster

import com.weather.pangea.data.DataTile
import com.weather.pangea.mapbox.custom.raster.CustomRasterSource
import com.weather.pangea.source.Tileset

internal class TilesetRenderer(private val source: CustomRasterSource) {
    private var data: List<DataTile<RasterTileData>> = emptyList()
    private var dataTileset: Tileset? = null

    internal fun show(
        tileset: Tileset?,
        dataTileset: Tileset?,
        data: List<DataTile<RasterTileData>>
    ) {
        if (tileset == dataTileset) {
            this.data = data
            this.dataTileset = dataTileset
            source.updateTiles(dataTileset, data)
        } else if (tileset != this.dataTileset && this.dataTileset != null) {
            this.data = emptyList()
            this.dataTileset = null
            source.updateTiles(null, this.data)
        }
    }
}
