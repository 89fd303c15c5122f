package com.weather.mapsdk.models.radar

import com.weather.mapsdk.utils.NavUtils
import com.weather.mapsdk.utils.WLatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Conversion of LocalRadar into LocalRadarData, and the bounds drawn around a site.
 */
class LocalRadarDataTest {

    @Test
    fun siteStatusAndMissingValues() {
        // Lower-case "online" counts as online, while "OFFLINE" and a missing status do not.
        // Missing numbers read as NaN, not 0.
        val online = LocalRadar(siteId = "KBOX", status = "online", market = Market(mapIconOnline = "http://localhost/on.png")).toLocalRadarData()
        assertTrue(online.isOnline)
        assertEquals("http://localhost/on.png", online.onlineIconUrl)
        assertTrue(online.latitude.isNaN() && online.rangeOverGround.isNaN())
        assertEquals("", LocalRadar().toLocalRadarData().layerId)
        assertFalse(LocalRadar(status = "OFFLINE").toLocalRadarData().isOnline)
        assertFalse(LocalRadar().toLocalRadarData().isOnline)
    }

    @Test
    fun boundsAroundASiteReachItsRangeAndBuffer() {
        val site = LocalRadar(siteId = "KBOX", latitude = 42.0, longitude = -71.0, rangeOverGround = 230.0).toLocalRadarData()

        val storm = site.getBounds(false, 50.0)
        assertEquals(42.0, storm.center.latitude, 1e-9)
        assertEquals(-71.0, storm.center.longitude, 1e-9)
        // The buffer goes north and east of the site, so the corner lies the buffer's diagonal away.
        assertEquals(50.0, NavUtils.kilometersBetweenLatLng(42.0, -71.0, storm.northeast.latitude, -71.0), 0.01)
        assertEquals(50.0, NavUtils.kilometersBetweenLatLng(42.0, -71.0, 42.0, storm.southwest.longitude), 0.5)
        // 50 km is about 0.45 degrees of latitude, so 42.4 lies inside and 42.5 outside.
        assertTrue(storm.contains(WLatLng(42.4, -70.5)))
        assertFalse(storm.contains(WLatLng(42.5, -71.0)))

        val radar = site.getBounds(true, 50.0)
        // Radar bounds reach range plus buffer, 230 + 50 = 280 km, south of the site.
        assertEquals(280.0, NavUtils.kilometersBetweenLatLng(42.0, -71.0, radar.southwest.latitude, -71.0), 0.01)
        assertTrue(radar.contains(storm.northeast) && !storm.contains(radar.northeast))
    }
}
