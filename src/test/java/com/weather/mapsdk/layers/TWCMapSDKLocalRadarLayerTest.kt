package com.weather.mapsdk.layers

import com.weather.mapsdk.SdkTestMap
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.interfaces.OnLocalRadarSiteAddedListener
import com.weather.pangea.data.PointFeature
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.visual.ImageStyle
import com.weather.stubs.server.RasterProduct
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Local radar sites from the radar status, with their site radar, icon and sweep arm. */
@RunWith(RobolectricTestRunner::class)
class TWCMapSDKLocalRadarLayerTest {
    private val server = SdkTestMap.start(listOf(RasterProduct("radar"), RasterProduct("kboxRefl"), RasterProduct("radarFcst", 15, 48, true)))
    private val icon = File("src/main/res/drawable/temperature_plot_icon.png").toURI()

    private val status = """{"localRadars":[{"siteId":"KBOX","layerId":"kboxRefl","status":"ONLINE","latitude":42.0,
        "longitude":-71.1,"rangeOverGround":230.0,"market":{"name":"Boston","mapIconOnline":"$icon"}}]}"""

    @After
    fun stop() = SdkTestMap.stop(server)

    private val TWCMapView.markers
        get() = mapboxViewport.layers.items.values.filterIsInstance<OverlayLayer>().flatMap { it.source.overlays }.filterIsInstance<ImageMarker>()

    private fun TWCMapView.nationalRadarOpacity() = mapboxViewport.layers.find("obs_radar_Radar")?.opacity

    @Test
    fun smartLocalRadarSwitchesWithNationalRadar() {
        SdkTestMap.grant(status)
        val map = SdkTestMap.mapView()
        val added = mutableListOf<String>()
        val layer = TWCMapSDKLocalRadarLayer(map.context, listOf("KBOX", "KXYZ"), isSmart = true)
        layer.setLocalRadarSiteAddedListener(object : OnLocalRadarSiteAddedListener {
            override fun localRadarSiteAdded(siteId: String) { added += siteId }
        })
        map.addLayer(layer)
        SdkTestMap.idleUntil { added.isNotEmpty() }
        // The unknown site is left out; the known one gets its icon (tappable as its site) and arm.
        assertEquals(listOf("KBOX"), added)
        val site = map.markers.single { it.feature != null }
        assertEquals("KBOX", ((site.feature as PointFeature).properties["LocalRadarLayer"] as com.weather.mapsdk.models.radar.LocalRadarData).siteId)
        assertTrue(map.mapboxViewport.images.contains("kboxRefl"))
        val arm = map.markers.single { (it.style as ImageStyle).source == "SweepingArmImageKBOX" }

        // At zoom 7 the view is wider than the site's range: national radar shows.
        SdkTestMap.idleUntil { map.nationalRadarOpacity() == 0.9 }
        assertEquals(0.0, (arm.style as ImageStyle).opacity, 0.0)

        // Zoomed in within its range, the site takes over and its arm sweeps.
        map.setMapCenter(42.0, -71.1, 9.0, false)
        SdkTestMap.idleUntil { map.nationalRadarOpacity() == 0.0 && (arm.style as ImageStyle).opacity == 1.0 }

        // Off to the west the view leaves the site's range, though its east edge stays within it.
        map.setMapCenter(42.0, -73.0, 9.0, false)
        SdkTestMap.idleUntil { map.nationalRadarOpacity() == 0.9 && (arm.style as ImageStyle).opacity == 0.0 }
    }
}
