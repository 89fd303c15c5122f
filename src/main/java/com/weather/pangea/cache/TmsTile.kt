/*
 * Holds one tile in TMS row order, throwing if x or y falls outside 0 until lod.mapSize, and
 * converts to WMTS by passing y through flipAxis.
 */
package com.weather.pangea.cache

data class TmsTile(override val x: Int, override val y: Int, override val lod: LevelOfDetail) : Tile {

    init {
        val validRange = 0 until lod.mapSize
        if (x !in validRange) throw RuntimeException("Cannot construct a ${TmsTile::class}. The given x $x is out of range $validRange.")
        if (y !in validRange) throw RuntimeException("Cannot construct a ${TmsTile::class}. The given y $y is out of range $validRange.")
    }

    override fun toWmtsTile(): WmtsTile = WmtsTile(x, flipAxis(y, lod), lod)

    override fun compareTo(other: Tile): Int {
        // The keys are Long, so only the sign of their difference is returned, since the
        // difference can't be narrowed to Int without losing it.
        val difference = uniqueKey(this) - uniqueKey(other.toTmsTile())
        return when {
            difference < 0L -> -1
            difference > 0L -> +1
            else -> 0
        }
    }

    override fun toTmsTile(): TmsTile = this
}
