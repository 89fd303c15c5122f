package com.weather.pangea.geography

import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.convertToDegrees
import com.weather.pangea.core.convertToRadians
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Collection of functions that can be used to convert geographical location to/from 2D coordinates and vice versa for the
 * Web Mercator projection.
 */
object MercatorProjection {

    /**
     * Maximum number of tiles at the largest zoom level that is required to produce a map that is unique down to a
     * static single pixel level.
     */
    private val TILES_AT_MAX_ZOOM = 2.0.pow(25)

    private const val DEFAULT_TILE_SIZE = 256

    fun convertToPixel(geoPoint: GeoPoint, zoom: Double): Point =
        convertToPixel(geoPoint, zoom, DEFAULT_TILE_SIZE)

    fun convertToPixel(geoPoint: GeoPoint, zoom: Double, tileSize: Int): Point =
        convertToPixelWithWidth(geoPoint, calculateWorldWidth(zoom, tileSize))

    fun convertToPixelWithWidth(geoPoint: GeoPoint, worldWidth: Double): Point {
        // Restrict latitude to between -85.05112878 & +85.05112878 degrees
        val latitude = geoPoint.latitude.coerceIn(-85.05112878, 85.05112878)
        val sinLatitude = sin(convertToRadians(latitude))

        // Longitude -180 maps to x = 0 and +180 maps to x = worldWidth.
        val x: Double = worldWidth * (0.5 + geoPoint.longitude / 360.0)
        // For latitude 0, sinLatitude is 0, ln(1) is 0, so y is worldWidth / 2, the vertical
        // centre.
        val y: Double = worldWidth * (0.5 - (0.5 * ln((1 + sinLatitude) / (1 - sinLatitude)) / (2 * PI)))

        return Point(x, y)
    }

    fun convertToGeo(pixel: Point, zoom: Double, tileSize: Int): GeoPoint {
        val worldWidth = calculateWorldWidth(zoom, tileSize)
        val longitude: Double = 360 * (pixel.x / worldWidth - 0.5)
        // This is the inverse of the y formula in convertToPixelWithWidth. A pixel y of worldWidth
        // / 2 gives 90 - 2 * 45 = 0 degrees.
        val latitude: Double = 90 - convertToDegrees(2 * atan(exp(-2 * PI * (0.5 - pixel.y / worldWidth))))
        return GeoPoint(longitude, latitude)
    }

    fun calculateSize(zoom: Double): Size = calculateSize(zoom, DEFAULT_TILE_SIZE)

    fun calculateSize(zoom: Double, tileSize: Int): Size {
        val worldWidth = calculateWorldWidth(zoom, tileSize)
        return Size(worldWidth, worldWidth)
    }

    /**
     * Zoom may be fractional. For example, zoom 1.5 with 256 pixel tiles gives about 724 pixels.
     */
    private fun calculateWorldWidth(zoom: Double, tileSize: Int): Double =
        2.0.pow(zoom) * tileSize

    private fun calculateTileGrid(
        bounds: GeoBounds,
        zoom: Int,
        tileSize: Int = DEFAULT_TILE_SIZE,
        scheme: TileScheme = TileScheme.WMTS
    ): MercatorTileGrid {
        val tileCount = calculateTileCount(zoom)

        val westLon = GeoPoint.normalizeLongitude(bounds.west)
        val eastLon = GeoPoint.normalizeLongitude(bounds.east)

        val (tileLeftX, tileRightX) =
            // If longitude range is >= 360 or we wrap around the edge of -180/180 longitude
            if (bounds.east - bounds.west < 360) {
                var tileLeftX = calculateTileX(westLon, tileCount)
                var tileRightX = calculateTileX(eastLon, tileCount)
                // Handle crossing of date line
                if (eastLon < westLon) {
                    // Shifting the east column by tileCount keeps the range increasing across the
                    // date line; createTiles folds columns back with x % tileCount. For example,
                    // at zoom 2 with west column 3 and east column 0, the range becomes 3..4.
                    tileRightX += tileCount

                    // Account for being unable to wrap to the next tile if the date line is at 180 or -180.
                    if (tileRightX - tileLeftX + 1 >= tileCount) {
                        tileLeftX = 0
                        tileRightX = tileCount - 1
                    }
                }
                Pair(tileLeftX, tileRightX)
            } else {
                Pair(0, tileCount - 1)
            }

        val tileTopY = calculateTileY(bounds.north, tileCount)
        val tileBottomY = calculateTileY(bounds.south, tileCount)
        val isTms = scheme == TileScheme.TMS
        // In TMS, rows count from the south, so north and south swap: the top row 0 becomes
        // tileCount - 1.
        val tileMappedTopY = if (isTms) convertTms(tileTopY, tileCount) else tileTopY
        val tileMappedBottomY = if (isTms) convertTms(tileBottomY, tileCount) else tileBottomY
        val convertedTileSize = convertToTileSize(tileSize)

        return MercatorTileGrid(tileLeftX, tileRightX, tileMappedTopY, tileMappedBottomY, zoom, isTms, convertedTileSize)
    }

    /**
     * Calculate the bounds of all the tiles that need to be included in a [Map]/[Image] in order to encompass
     * the viewable [bounds].
     *
     * NOTE: A map's width can be represented through the longitudinal span.
     */
    fun calculateTileBounds(bounds: GeoBounds, zoom: Int, scheme: TileScheme = TileScheme.WMTS): GeoBounds =
        calculateTileGrid(bounds, zoom, scheme = scheme).bounds

    /**
     * Calculate the viewable tiles that need to be included in a [Map]/[Image] in order to encompass
     * the viewable [bounds]. Uses the default [TileScheme.WMTS] and the default [Tile] instance factory.
     */
    fun calculateTiles(bounds: GeoBounds, zoom: Int, tileSize: Int): List<Tile> =
        calculateTiles(bounds, zoom, tileSize, TileScheme.WMTS, ::Tile)

    /**
     * Calculate the viewable tiles that need to be included in a [Map]/[Image] in order to encompass
     * the viewable [bounds].
     */
    fun calculateTiles(
        bounds: GeoBounds,
        zoom: Int,
        tileSize: Int,
        scheme: TileScheme,
        factory: (x: Int, y: Int, zoom: Int, tileSize: Size) -> Tile
    ): List<Tile> =
        calculateTileGrid(bounds, zoom, tileSize, scheme).createTiles(factory).toList()

    private fun convertToTileSize(tileSize: Int): Size =
        when (tileSize) {
            // The sizes 256 and 512 reuse shared Tile constants rather than allocating a new Size.
            256 -> Tile.SIZE_256
            512 -> Tile.SIZE_512
            else -> Size(tileSize.toDouble(), tileSize.toDouble())
        }

    fun convertToBounds(tile: Tile): GeoBounds = convertToBounds(tile, TileScheme.WMTS)

    fun convertToBounds(tile: Tile, scheme: TileScheme): GeoBounds {
        // The Tile y is in the requested scheme; the latitude formulas below expect a row counted
        // from the north.
        val tileY = if (scheme == TileScheme.TMS) convertTms(tile.y, calculateTileCount(tile.z)) else tile.y
        return GeoBounds(
            tileToLongitude(tile.x.toDouble(), tile.z),
            tileToLatitude((tileY + 1).toDouble(), tile.z),
            tileToLongitude((tile.x + 1).toDouble(), tile.z),
            tileToLatitude(tileY.toDouble(), tile.z)
        )
    }

    /**
     * Returns the optimum zoom level a [bounds] would need in order to be visible within viewable [size].
     */
    fun convertToZoom(bounds: GeoBounds, size: Size, tileSize: Int): Double {
        // Maximum world size for Web Mercator projection
        val maxWorldWidth = size.width * TILES_AT_MAX_ZOOM
        val maxWorldHeight = size.height * TILES_AT_MAX_ZOOM

        // Pixel extents are measured at zoom 25, the same scale as TILES_AT_MAX_ZOOM, so the log
        // ratio gives zoom levels directly. For example, a span half the world wide fits size at
        // zoom 1.
        val northEastPixel = convertToPixel(bounds.northEast, 25.0, tileSize)
        val southWestPixel = convertToPixel(bounds.southWest, 25.0, tileSize)
        val pixelWidth = northEastPixel.x - southWestPixel.x
        // Pixel y grows southward, so south minus north is positive.
        val pixelHeight = southWestPixel.y - northEastPixel.y

        // Calculate the zoom level for each dimension
        val zoomX = (ln(maxWorldWidth / pixelWidth) / ln(2.0)).coerceAtLeast(0.0)
        // Values below 0 are clamped because no zoom shows more than the whole world.
        val zoomY = (ln(maxWorldHeight / pixelHeight) / ln(2.0)).coerceAtLeast(0.0)

        // Zoom value must fit within both dimensions, so we want the smallest
        return min(zoomX, zoomY)
    }

    /** Tile column containing [longitude], clamped to the valid range. */
    private fun calculateTileX(longitude: Double, tileCount: Int): Int =
        floor((longitude + 180) / 360 * tileCount).toInt().coerceIn(0, tileCount - 1)

    /** Tile row containing [latitude], clamped to the valid range. */
    private fun calculateTileY(latitude: Double, tileCount: Int): Int {
        val clampedLatitude = latitude.coerceIn(-85.05112878, 85.05112878)
        val latRad = convertToRadians(clampedLatitude)
        // The result is clamped because the edge latitudes can round to tileCount.
        return floor((1 - ln(tan(latRad) + 1 / cos(latRad)) / PI) / 2 * tileCount).toInt().coerceIn(0, tileCount - 1)
    }

    internal fun calculateTileCount(zoom: Int): Int {
        require(zoom >= 0) { "Zoom, $zoom, cannot be negative" }
        // Zoom 0 gives one tile and zoom 2 gives four. Zoom 31 or more overflows Int.
        return 1 shl zoom
    }

    /** Western longitude of the tile column [tileX] at [zoom]. */
    fun tileToLongitude(tileX: Double, zoom: Int): Double =
        tileX / 2.0.pow(zoom) * 360.0 - 180

    /** Northern latitude of the tile row [tileY] at [zoom]. */
    fun tileToLatitude(tileY: Double, zoom: Int): Double =
        convertToDegrees(atan(sinh(PI - (2 * PI * tileY) / 2.0.pow(zoom))))

    private fun convertTms(y: Int, tileCount: Int): Int = tileCount - y - 1
}
