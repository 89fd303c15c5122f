package com.weather.mapsdk.layers

import com.weather.mapsdk.SdkTestMap
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.interfaces.OnLocalRadarSiteAddedListener
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.pangea.data.PointFeature
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.visual.ImageStyle
import com.weather.stubs.server.RasterProduct
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Local radar sites from the radar status, with their site radar, icon and sweep arm. */
@RunWith(RobolectricTestRunner::class)
class TWCMapSDKLocalRadarLayerTest {
    /**
     * Raster products named by the sites' layer ids sit beside national radar and its forecast.
     */
    private val server = SdkTestMap.start(listOf(RasterProduct("radar"), RasterProduct("kboxRefl"), RasterProduct("kenxRefl"),
        RasterProduct("radarFcst", 15, 48, true)))
    /**
     * Only KBOX gets an online icon, a file URI to a drawable in the source tree.
     */
    private val icon = File("src/main/res/drawable/temperature_plot_icon.png").toURI()

    /**
     * Both sites are online with a 230 km range. KENX lies 4.9 degrees of longitude west of KBOX.
     */
    private val status = """{"localRadars":[{"siteId":"KBOX","layerId":"kboxRefl","status":"ONLINE","latitude":42.0,
        "longitude":-71.1,"rangeOverGround":230.0,"market":{"name":"Boston","mapIconOnline":"$icon"}},{"siteId":"KENX",
        "layerId":"kenxRefl","status":"ONLINE","latitude":42.0,"longitude":-76.0,"rangeOverGround":230.0,"market":{"name":"Albany"}}]}"""

    private val shown = mutableListOf<Pair<TWCMapView, TWCMapSDKLocalRadarLayer>>()

    /** Removing the layers stops their sweep arms, whose shared looper would otherwise outlast the test. */
    @After
    fun stop() {
        shown.forEach { (map, layer) -> map.removeLayer(layer) }
        idle(100)
        SdkTestMap.stop(server)
    }

    /**
     * Image markers from every overlay layer in the viewport: site icons and sweep arms.
     */
    private val TWCMapView.markers
        get() = mapboxViewport.layers.items.values.filterIsInstance<OverlayLayer>().flatMap { it.source.overlays }.filterIsInstance<ImageMarker>()

    /**
     * "obs_radar_Radar" is national radar's observed layer. This is null while that layer is not
     * on the map.
     */
    private fun TWCMapView.nationalRadarOpacity() = mapboxViewport.layers.find("obs_radar_Radar")?.opacity

    /**
     * Each site has exactly one arm, named after its site id.
     */
    private fun TWCMapView.arm(siteId: String) = markers.single { (it.style as ImageStyle).source == "SweepingArmImage$siteId" }

    /** A smart local radar layer of [sites] on a new map, once the sites are added. */
    private fun smartLayer(vararg sites: String): Pair<TWCMapView, TWCMapSDKLocalRadarLayer> {
        SdkTestMap.grant(status)
        val map = SdkTestMap.mapView()
        val layer = TWCMapSDKLocalRadarLayer(map.context, sites.toList(), isSmart = true)
        map.addLayer(layer)
        shown += map to layer
        SdkTestMap.idleUntil { sites.all { map.markers.any { m -> (m.style as ImageStyle).source == "SweepingArmImage$it" } } }
        return map to layer
    }

    /** Runs the main looper for [millis]. */
    private fun idle(millis: Long) = (System.currentTimeMillis() + millis).let { end -> SdkTestMap.idleUntil { System.currentTimeMillis() > end } }

    @Test
    fun smartLocalRadarSwitchesWithNationalRadar() {
        SdkTestMap.grant(status)
        val map = SdkTestMap.mapView()
        val added = mutableListOf<String>()
        // KXYZ is not in the status, so only KBOX may reach the listener.
        val layer = TWCMapSDKLocalRadarLayer(map.context, listOf("KBOX", "KXYZ"), isSmart = true)
        layer.setLocalRadarSiteAddedListener(object : OnLocalRadarSiteAddedListener {
            override fun localRadarSiteAdded(siteId: String) { added += siteId }
        })
        map.addLayer(layer)
        shown += map to layer
        SdkTestMap.idleUntil { added.isNotEmpty() }
        // The unknown site is left out; the known one gets its icon (tappable as its site) and arm.
        assertEquals(listOf("KBOX"), added)
        // Only the site icon carries a feature; the arm has none.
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

    @Test
    fun smartLocalRadarProgressAlongTheTimeline() {
        TWCMapSDK.getInstance(RuntimeEnvironment.getApplication()).register(MapSdkOptions("sdk-key", "radar-key", TWCLogLevel.Info))
        val (map, layer) = smartLayer("KBOX")
        val animator = map.mapboxViewport.animator
        // National radar alone: its observed frames, a gap, its forecast frames, a trailing gap.
        SdkTestMap.idleUntil { animator.storyBoard.size == 4 && animator.storyBoard[2].frames > 0 }
        animator.playhead.move(animator.length)
        assertEquals(1f, layer.animatorProgressState.value)

        // The site's frames, a gap, national radar's forecast frames: the site's last one halfway.
        map.setMapCenter(42.0, -71.1, 9.0, false)
        SdkTestMap.idleUntil { animator.storyBoard.size == 3 }
        animator.playhead.move(animator.length)
        assertEquals(1f, layer.animatorProgressState.value)
        animator.playhead.move(animator.storyBoard[0].frames)
        assertEquals(0.5f, layer.animatorProgressState.value)

        // A frame change updates the state once for the time and once for the frame.
        ShadowLog.clear()
        animator.playhead.move(1)
        assertEquals(2, ShadowLog.getLogsForTag("MapSDKv2").count { it.msg.startsWith("LocalRadarLayer: MapAnimation") })
    }

    @Test
    fun smartLocalRadarSwitchesSitesWhenTheAnimationStops() {
        val (map, _) = smartLayer("KBOX", "KENX")
        map.setMapCenter(42.0, -71.1, 9.0, false)
        SdkTestMap.idleUntil { map.mapboxViewport.animator.storyBoard.size == 3 }
        // The animation plays while the view moves, so the site switch is checked on stop.
        map.play()
        assertTrue(map.isPlaying())
        // Over the other site when the animation stops: it takes over, and the first lets its frames go.
        map.setMapCenter(42.0, -76.0, 9.0, false)
        map.stop()
        SdkTestMap.idleUntil { (map.arm("KENX").style as ImageStyle).opacity == 1.0 }
        // The released site's source keeps a sequence with no times.
        assertTrue((map.mapboxViewport.sources.find("kboxRefl") as SunRasterSource).currentSequence!!.times.isEmpty())
    }

    @Test
    fun removedSitesLeaveTheMap() {
        val (map, layer) = smartLayer("KBOX")
        map.setMapCenter(42.0, -71.1, 9.0, false)
        val arm = map.arm("KBOX")
        SdkTestMap.idleUntil { (arm.style as ImageStyle).opacity == 1.0 }

        // A removed site stops sweeping and is no longer picked: national radar shows over its place.
        layer.removeLocalRadarSites(listOf("KBOX"))
        // Rotation is taken right after removal. It must be unchanged 300 ms later, so the arm has
        // stopped.
        val rotation = (arm.style as ImageStyle).rotation
        // This centre is just beside KBOX, which would take over again if it were still picked.
        map.setMapCenter(42.0, -71.0, 9.0, false)
        SdkTestMap.idleUntil { map.nationalRadarOpacity() == 0.9 }
        idle(300)
        assertEquals(rotation, (arm.style as ImageStyle).rotation, 0.0)

        // Removing the layer takes a site added later too.
        layer.addLocalRadarSites(listOf("KENX"))
        SdkTestMap.idleUntil { map.markers.isNotEmpty() }
        map.removeLayer(layer)
        assertEquals(emptyList<Any>(), map.markers)
    }
}
