package com.weather.pangea.geography

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AntimeridianTest {
    private val acrossPoints = listOf(GeoPoint(170.0, 10.0), GeoPoint(-170.0, -10.0))

    @Test
    fun boundsAcrossTheAntimeridian() {
        // Normalized bounds go the short way, so 170 to -170 becomes 170 to 190. Without
        // normalizing, plain min and max give -170 to 170.
        val across = geoBoundsFromPoints(acrossPoints, isNormalized = true)
        assertEquals(GeoBounds(170.0, -10.0, 190.0, 10.0), across)
        assertEquals(GeoBounds(-170.0, -10.0, 170.0, 10.0), geoBoundsFromPoints(acrossPoints, isNormalized = false))

        // With wrapping, -175 is treated as 185 and lies inside. Latitude is still checked.
        assertTrue(across.contains(GeoPoint(-175.0, 0.0), true))
        assertTrue(across.contains(GeoPoint(180.0, 0.0), true))
        assertFalse(across.contains(GeoPoint(0.0, 0.0), true))
        assertFalse(across.contains(GeoPoint(-175.0, 0.0), false))
        assertFalse(across.contains(GeoPoint(-175.0, 11.0), true))

        val east = GeoBounds(-179.0, -1.0, -178.0, 1.0)
        assertTrue(across.intersects(east, true))
        // Without wrapping, -179 to -178 lies outside 170 to 190.
        assertFalse(across.intersects(east))

        assertEquals(across, normalizedGeoBoundsFrom(170.0, -10.0, -170.0, 10.0))
        // The span is shifted by a turn so its middle stays within [-180, 180]. 170 to 200 has its
        // middle at 185, so it becomes -190 to -160.
        assertEquals(GeoBounds(-190.0, 0.0, -160.0, 1.0), normalizedGeoBoundsFrom(170.0, 0.0, -160.0, 1.0))
        // A span of 360 degrees or more normalizes to the whole world.
        assertEquals(GeoBounds.WORLD, GeoBounds(-200.0, -90.0, 170.0, 90.0).normalized())
        // Bounds that are already normalized return the same instance.
        assertSame(across, across.normalized())
    }

    @Test(expected = IllegalArgumentException::class)
    fun boundsNeedPoints() {
        geoBoundsFromPoints(emptyList(), true)
    }

    @Test(expected = IllegalArgumentException::class)
    fun boundsRejectEastBeforeWest() {
        GeoBounds(10.0, 0.0, 0.0, 1.0)
    }

    @Test
    fun distancesAndCirclesAcrossTheAntimeridian() {
        // 111.195 km is about one degree at the equator, so 179.5 moves to 180.5, which wraps to
        // -179.5.
        val east = GeoPoint(179.5, 0.0).calculateDestination(90.0, fromKilometers(111.195))
        assertEquals(-179.5, east.longitude, 1e-3)
        assertEquals(0.0, east.latitude, 1e-6)
        // Two degrees north of 89 passes over the pole to 89 on the opposite meridian, at -179.5 +
        // 180 = 0.5.
        val north = GeoPoint(-179.5, 89.0).calculateDestination(0.0, fromKilometers(2 * 111.195))
        assertEquals(89.0, north.latitude, 1e-3)
        assertEquals(0.5, north.longitude, 1e-6)

        val circle = GeoCircle(GeoPoint(180.0, 0.0), fromKilometers(100.0))
        val ring = circle.toGeoPolygon().lines.single()
        assertTrue(ring.isClosed)
        // Ring longitudes are wrapped back into [-180, 180].
        ring.points.forEach { assertTrue(it.longitude in -180.0..-179.0 || it.longitude in 179.0..180.0) }
        assertTrue(circle.bounds.contains(GeoPoint(-179.5, 0.0), true))
        assertFalse(circle.bounds.contains(GeoPoint(0.0, 0.0), true))
        // 100 km is about 0.9 degrees each side, giving a width of about 1.8.
        assertEquals(1.8, circle.bounds.east - circle.bounds.west, 0.01)
    }

    @Test
    fun geometriesAdjustedForTheAntimeridian() {
        val line = GeoLine(listOf(GeoPoint(170.0, 0.0), GeoPoint(-170.0, 0.0), GeoPoint(-160.0, 0.0)))
        // Unrolled, then shifted by a turn so that the middle of the span stays within [-180, 180].
        assertEquals(listOf(-190.0, -170.0, -160.0), line.adjustedForAntimeridian().points.map { it.longitude })
        // Each line is adjusted on its own, so -175 to 175 becomes -175 to -185.
        val lines = MultiGeoLine(listOf(line, GeoLine(listOf(GeoPoint(-175.0, 0.0), GeoPoint(175.0, 0.0)))))
        assertEquals(
            listOf(listOf(-190.0, -170.0, -160.0), listOf(-175.0, -185.0)),
            lines.adjustedForAntimeridian().lines.map { l -> l.points.map { it.longitude } }
        )
        val ring = GeoLine(listOf(GeoPoint(175.0, 0.0), GeoPoint(-175.0, 0.0), GeoPoint(-175.0, 5.0), GeoPoint(175.0, 0.0)))
        val polygons = MultiGeoPolygon(listOf(GeoPolygon(listOf(ring)))).adjustedForAntimeridian()
        // The ring unrolls to 175 to 185, whose middle at 180 needs no shift, and the bounds
        // follow the adjusted points.
        assertEquals(listOf(175.0, 185.0, 185.0, 175.0), polygons.polygons.single().lines.single().points.map { it.longitude })
        assertEquals(GeoBounds(175.0, 0.0, 185.0, 5.0), polygons.bounds)
    }
}
