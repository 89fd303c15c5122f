package com.weather.mapsdk

import com.weather.mapsdk.MapFixture.LAT
import com.weather.mapsdk.MapFixture.LON
import com.weather.mapsdk.MapFixture.idle
import com.weather.mapsdk.enums.CustomAttributionAnchor
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnTWCMapMoveEndListener
import com.weather.mapsdk.interfaces.OnTWCMapStyleResolveCallback
import com.weather.mapsdk.models.Offset
import com.weather.pangea.core.Point
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.visual.Anchor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TWCMapViewTest {
    private val server = MapFixture.start()

    @Before
    fun grant() = MapFixture.grant()

    @After
    fun stop() = SdkTestMap.stop(server)

    private fun style(uri: String?) = object : OnTWCMapStyleResolveCallback {
        override fun styleValue() = uri
    }

    @Test
    fun mapMadeBehindTheLicenceCheck() {
        // Defaults of a fresh map: zoom 7, centred on LAT/LON, no rotation or tilt, attribution
        // and logo at top right.
        val map = MapFixture.map()
        val viewport = map.mapboxViewport
        assertTrue(map.isMapViewInitialized())
        assertTrue(viewport.isActive)
        assertEquals(TWCMapSDKStyle.Light.styleUri, viewport.basemap)
        assertEquals(7.0, viewport.zoomLevel, 1e-9)
        assertEquals(LAT, map.getMapCenter().latitude, 1e-6)
        assertEquals(LON, map.getMapCenter().longitude, 1e-6)
        assertFalse(viewport.behaviors.rotating)
        assertFalse(viewport.behaviors.tilting)
        assertEquals(Anchor.TOP_RIGHT, viewport.attribution.anchor)
        assertEquals(Anchor.TOP_RIGHT, viewport.logo.anchor)
    }

    @Test
    fun setStyleWithCustomStyles() {
        val map = MapFixture.map()
        // A built-in style needs no resolver, so null is allowed.
        map.setStyle(TWCMapSDKStyle.Dark, null)
        idle()
        assertEquals(TWCMapSDKStyle.Dark.styleUri, map.mapboxViewport.basemap)
        map.setStyle(TWCMapSDKStyle.Custom2, style("mapbox://styles/test/custom"))
        idle()
        assertEquals("mapbox://styles/test/custom", map.mapboxViewport.basemap)
        // A custom style throws when the resolver is null or returns no URI.
        assertThrows(TWCMapException::class.java) { map.setStyle(TWCMapSDKStyle.Custom1, style(null)) }
        assertThrows(TWCMapException::class.java) { map.setStyle(TWCMapSDKStyle.Custom3, null) }
    }

    @Test
    fun cameraMovesAndMoveEnd() {
        val map = MapFixture.map()
        var moves = 0
        map.setMapMoveEndListener(object : OnTWCMapMoveEndListener {
            override fun onMapMoved() { moves++ }
        })
        // idle(500) lets the move-end listener run after an unanimated move.
        map.setMapCenter(30.0, -90.0, 5.0, false)
        idle(500)
        assertEquals(30.0, map.getCameraPosition().latitude, 1e-6)
        assertEquals(-90.0, map.getMapCenter().longitude, 1e-6)
        assertEquals(5.0, map.mapboxViewport.zoomLevel, 1e-9)
        assertTrue(moves > 0)

        // Both animated moves must finish within the 1000 ms of looper time, and each must land on
        // its target.
        map.setCenter(10.0, 20.0, true)
        map.setZoomLevel(9.0, animate = true)
        idle(1000)
        assertEquals(10.0, map.getMapCenter().latitude, 1e-6)
        assertEquals(20.0, map.getMapCenter().longitude, 1e-6)
        assertEquals(9.0, map.mapboxViewport.zoomLevel, 1e-9)
    }

    @Test
    fun attributionAndLogoPosition() {
        val map = MapFixture.map()
        val density = map.resources.displayMetrics.density
        map.setAttributionLogoPosition(null, CustomAttributionAnchor.BOTTOM_LEFT, Offset(5, 6), swap = false)
        assertEquals(Anchor.BOTTOM_LEFT, map.mapboxViewport.attribution.anchor)
        assertEquals(Point(5.0, 6.0), map.mapboxViewport.attribution.offset)
        // Offsets scale with density. At density 2, the logo sits at x = 5 + 52 = 57. Swapped, the
        // attribution sits at x = 5 + 176 = 181.
        assertEquals(Point(5.0 + 26 * density, 6.0), map.mapboxViewport.logo.offset)
        map.setAttributionLogoPosition(null, CustomAttributionAnchor.BOTTOM_LEFT, Offset(5, 6), swap = true)
        assertEquals(Point(5.0 + 88 * density, 6.0), map.mapboxViewport.attribution.offset)
        assertEquals(Point(5.0, 6.0), map.mapboxViewport.logo.offset)
    }

    @Test
    fun unitsStoredAndRead() {
        val map = MapFixture.map()
        // A new map reports Imperial before any setUnits call.
        assertEquals(TWCMapSDKUnits.Imperial, map.getUnits())
        map.setUnits(TWCMapSDKUnits.Metric)
        assertEquals(TWCMapSDKUnits.Metric, map.getUnits())
    }

    @Test
    fun gpsAndUserPucks() {
        val map = MapFixture.map()
        val viewport = map.mapboxViewport
        // LocationLayer exists only after a puck image is set.
        assertNull(viewport.layers["LocationLayer"])
        map.puckLocationImage = R.drawable.map_lightning
        val gps = viewport.layers["LocationLayer"] as LocationLayer
        assertTrue(gps.puckEnabled)
        assertNotNull(gps.puckImage)
        assertNotNull(viewport.images["puckImageName"])

        map.setUserLocation(LAT, LON, isMoved = true)
        assertNotNull(viewport.layers["CustomLocationLayer"])
        map.puckUserLocationImage = R.drawable.map_lightning
        assertNotNull(viewport.images["puckUserLocationImage"])
        // A longitude of 200 still keeps the user layer in place.
        map.setUserLocation(LAT, 200.0, isMoved = true)
        assertNotNull(viewport.layers["CustomLocationLayer"])
        // A call with isMoved false, at 0,0, removes the user layer.
        map.setUserLocation(0.0, 0.0, isMoved = false)
        assertNull(viewport.layers["CustomLocationLayer"])
    }
}
