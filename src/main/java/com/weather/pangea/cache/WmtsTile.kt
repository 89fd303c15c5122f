/*
 * Holds one tile in WMTS row order, rejecting x or y outside 0 until lod.mapSize, and turns into
 * TMS by passing y through flipAxis.
 */
package com.weather.pangea.cache

data class WmtsTile(override val x: Int, override val y: Int, override val lod: LevelOfDetail) : Tile {

    init {
        val validRange = 0 until lod.mapSize
        if (x !in validRange) throw RuntimeException("Cannot construct a ${WmtsTile::class}. The given x $x is out of range $validRange.")
        if (y !in validRange) throw RuntimeException("Cannot construct a ${WmtsTile::class}. The given y $y is out of range $validRange.")
    }

    override fun toTmsTile(): TmsTile = TmsTile(x, flipAxis(y, lod), lod)

    override fun compareTo(other: Tile): Int {
        // The other tile is converted to WMTS first so both keys come from the same row order, and
        // only the sign of the Long difference is returned.
        val difference = uniqueKey(this) - uniqueKey(other.toWmtsTile())
        return when {
            difference < 0L -> -1
            difference > 0L -> +1
            else -> 0
        }
    }

    override fun toWmtsTile(): WmtsTile = this
}
