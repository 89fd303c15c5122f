package com.weather.pangea.cache

/** A tile key at a [LevelOfDetail], convertible between the TMS and WMTS row orders. */
interface Tile : Comparable<Tile> {
    val x: Int
    val y: Int
    val lod: LevelOfDetail

    fun toTmsTile(): TmsTile

    fun toWmtsTile(): WmtsTile
}

/** A zoom level; the map is [mapSize] tiles wide and high. */
data class LevelOfDetail(val level: Int) {
    /**
     * Example: level 3 gives 1 shl 3 = 8, so rows run 0..7 and flipAxis maps row 0 to 7.
     */
    val mapSize: Int
        get() = 1 shl level
}

/** The row counted from the other edge of the map, e.g. TMS from WMTS. */
fun flipAxis(y: Int, lod: LevelOfDetail): Int = lod.mapSize - 1 - y

/** A key ordering tiles by level, then row, then column, unique for levels up to 29. */
fun uniqueKey(tile: Tile): Long =
    (tile.lod.level.toLong() shl 58) or (tile.y.toLong() shl 29) or tile.x.toLong()
