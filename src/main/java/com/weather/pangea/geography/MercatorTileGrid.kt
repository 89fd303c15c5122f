/*
 * Describes a rectangular block of Web Mercator tiles at one zoom as column and row ranges, and
 * produces its tiles or geographic bounds. Columns past the last one wrap modulo the tile count,
 * so blocks crossing the date line work.
 */
package com.weather.pangea.geography

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile

internal data class MercatorTileGrid(
    private val horizontalRange: IntRange,
    private val verticalRange: IntRange,
    private val z: Int,
    private val isTms: Boolean,
    private val tileSize: Size
) {
    /**
     * For TMS the southern row has the smaller index, so it starts the range and keeps it
     * ascending.
     */
    constructor(
        westTileX: Int,
        eastTileX: Int,
        northY: Int,
        southY: Int,
        zoom: Int,
        isTms: Boolean,
        tileSize: Size
    ) : this(
        IntRange(westTileX, eastTileX),
        if (isTms) IntRange(southY, northY) else IntRange(northY, southY),
        zoom,
        isTms,
        tileSize
    )

    fun createTiles(factory: (x: Int, y: Int, zoom: Int, size: Size) -> Tile): Sequence<Tile> {
        val tileCount = MercatorProjection.calculateTileCount(z)
        // At zoom 2 (4 columns) a range 3..4 yields columns 3 then 0, each paired with every row.
        return horizontalRange.asSequence()
            .map { x -> x % tileCount }
            .flatMap { x -> verticalRange.asSequence().map { y -> factory(x, y, z, tileSize) } }
    }

    val bounds: GeoBounds by lazy {
        with (MercatorProjection.calculateTileCount(z)) {
            val (top, bottom) = if (isTms) Pair(verticalRange.last, verticalRange.first) else Pair(verticalRange.first, verticalRange.last)
            val left = horizontalRange.first
            val right = horizontalRange.last
            // The east column is wrapped like in createTiles before its bounds are computed.
            val rightX = right % this

            val tileScheme = if (isTms) TileScheme.TMS else TileScheme.WMTS
            val tileTopRight = MercatorProjection.convertToBounds(Tile(rightX, top, z, tileSize), tileScheme).northEast
            val tileBottomLeft = MercatorProjection.convertToBounds(Tile(left, bottom, z, tileSize), tileScheme).southWest

            normalizedGeoBoundsFrom(tileBottomLeft.longitude, tileBottomLeft.latitude, tileTopRight.longitude, tileTopRight.latitude)
        }
    }
}
