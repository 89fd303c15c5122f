package com.weather.pangea.geography

import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import org.junit.Assert.assertEquals
import org.junit.Test

class MercatorProjectionTest {
    private fun List<Tile>.keys() = map { Triple(it.x, it.y, it.z) }

    @Test
    fun projectsBetweenGeoAndPixels() {
        // At zoom 0 with 256-pixel tiles, the world is 256 pixels wide with 0,0 at its centre.
        assertEquals(Point(128.0, 128.0), MercatorProjection.convertToPixel(GeoPoint(0.0, 0.0), 0.0))
        // At zoom 1 with 512-pixel tiles, the world is 1024 pixels. Latitude 89 is past the
        // Mercator limit and lands on the top edge.
        val corner = MercatorProjection.convertToPixel(GeoPoint(-180.0, 89.0), 1.0, 512)
        assertEquals(0.0, corner.x, 1e-9)
        assertEquals(0.0, corner.y, 1e-5)
        // x 384 of 512 is three quarters across, giving longitude 90. y 128 is a quarter down,
        // giving latitude 66.51326.
        val geo = MercatorProjection.convertToGeo(Point(384.0, 128.0), 1.0, 256)
        assertEquals(90.0, geo.longitude, 1e-9)
        assertEquals(66.51326, geo.latitude, 1e-5)
        val city = GeoPoint(-73.98, 40.75)
        val back = MercatorProjection.convertToGeo(MercatorProjection.convertToPixel(city, 5.5, 256), 5.5, 256)
        assertEquals(city.longitude, back.longitude, 1e-9)
        assertEquals(city.latitude, back.latitude, 1e-9)

        val world = GeoBounds(-180.0, -85.05112878, 180.0, 85.05112878)
        // The Mercator world fills 512 pixels at zoom 1 with 256-pixel tiles.
        assertEquals(1.0, MercatorProjection.convertToZoom(world, Size(512.0, 512.0), 256), 1e-6)
        // A view smaller than one tile gives zoom 0, not a negative zoom.
        assertEquals(0.0, MercatorProjection.convertToZoom(world, Size(100.0, 100.0), 256), 0.0)
    }

    @Test
    fun tilesCoveringBounds() {
        val north = GeoBounds(0.0, 10.0, 10.0, 60.0)
        // Zoom 2 has a 4×4 grid, so longitudes 0 to 10 fall in column 2 and latitudes 10 to 60
        // fall in row 1.
        assertEquals(listOf(Triple(2, 1, 2)), MercatorProjection.calculateTiles(north, 2, 256).keys())
        val tms = MercatorProjection.calculateTiles(north, 2, 512, TileScheme.TMS, ::Tile)
        // TMS counts rows from the bottom, so row 1 becomes 3 - 1 = 2.
        assertEquals(listOf(Triple(2, 2, 2)), tms.keys())
        assertEquals(Tile.SIZE_512, tms.single().size)

        val across = GeoBounds(170.0, -10.0, 190.0, 10.0)
        // Bounds past 180 wrap to column 0 after column 3.
        assertEquals(
            listOf(Triple(3, 1, 2), Triple(3, 2, 2), Triple(0, 1, 2), Triple(0, 2, 2)),
            MercatorProjection.calculateTiles(across, 2, 256).keys()
        )
        val tileBounds = MercatorProjection.calculateTileBounds(across, 2)
        assertEquals(90.0, tileBounds.west, 1e-9)
        // Column 3 starts at 90, and the wrapped column 0 ends at -90 + 360 = 270.
        assertEquals(270.0, tileBounds.east, 1e-9)
        assertEquals(-66.51326, tileBounds.south, 1e-5)
        // Latitudes of ±90 are clamped, so the whole world covers all 16 tiles.
        assertEquals(16, MercatorProjection.calculateTiles(GeoBounds(-180.0, -90.0, 180.0, 90.0), 2, 256).size)

        val tile = MercatorProjection.convertToBounds(Tile(0, 0, 1))
        assertEquals(listOf(-180.0, 0.0, 0.0), listOf(tile.west, tile.south, tile.east))
        assertEquals(85.0511287798, tile.north, 1e-9)
        // Row 1 in TMS is the same tile as row 0 in XYZ at zoom 1.
        assertEquals(tile, MercatorProjection.convertToBounds(Tile(0, 1, 1), TileScheme.TMS))
    }

    @Test(expected = IllegalArgumentException::class)
    fun negativeZoomHasNoTiles() {
        // A negative zoom is rejected.
        MercatorProjection.calculateTiles(GeoBounds.WORLD, -1, 256)
    }
}
