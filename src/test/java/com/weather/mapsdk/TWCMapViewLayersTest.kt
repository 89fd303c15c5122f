package com.weather.mapsdk

import com.weather.mapsdk.MapFixture.await
import com.weather.mapsdk.MapFixture.idle
import com.weather.mapsdk.MapFixture.tapCentre
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.interfaces.OnTWCMapMarkerTapCallback
import com.weather.mapsdk.interfaces.OnTWCMapTouchEventCallback
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.models.TWCMapSDKMarker
import com.weather.pangea.data.PointFeature
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.source.overlay.StaticOverlaySource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TWCMapViewLayersTest {
    private val server = MapFixture.start()

    /**
     * Default grant: weatherData "true" from AUTH, plus the KBOX radar status.
     */
    @Before
    fun grant() = MapFixture.grant()

    @After
    fun stop() = SdkTestMap.stop(server)

    @Test
    fun addAndRemoveLayers() {
        val map = MapFixture.map()
        val viewport = map.mapboxViewport
        // The site's raster layer comes from the radar status's boxRefl product and is added
        // asynchronously, so it is awaited rather than read from pangeaLayers.
        val sites = TWCMapSDKLocalRadarLayer(map.context, listOf("KBOX"), false)
        val layers = listOf(TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar), TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes),
            TWCMapSDKAlertLayer(map.context).apply { addAlertType(TWCMapSDKAlertLayerType.Severe) })
        layers.forEach { assertTrue(map.addLayer(it)) }
        map.addLayer(sites)
        val site = await { viewport.layers.items.values.filterIsInstance<RasterLayer>().firstOrNull { it.source.id == "boxRefl" } }
        // Removal is checked against every layer that was added, including the site's raster
        // layer.
        val added = (layers + sites).flatMap { it.pangeaLayers } + site
        assertTrue(added.all { it.id in viewport.layers })
        // Waiting for every source to be ready keeps removal from overlapping loading.
        await { viewport.sources.entries.all { it.value.isReady } }

        (layers + sites).forEach(map::removeLayer)
        idle()
        assertTrue(added.none { it.id in viewport.layers })
        // The raster layers' sources must go too, not only the layers.
        assertTrue(added.none { viewport.sources.contains((it as? RasterLayer)?.source?.id ?: "") })
    }

    @Test
    fun layersRefusedWithoutTheirGrant() {
        val map = MapFixture.map()
        // The grant changes after the map is made. addLayer checks the current options, not those
        // the map was made with.
        MapFixture.grant(weatherData = "false")
        assertFalse(map.addLayer(TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)))
        assertFalse(map.addLayer(TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.StormCells)))
        assertFalse(map.addLayer(TWCMapSDKAlertLayer(map.context)))
        // A local radar layer with no sites is refused, while one naming KBOX is still added.
        assertFalse(map.addLayer(TWCMapSDKLocalRadarLayer(map.context, emptyList(), false)))
        map.addLayer(TWCMapSDKLocalRadarLayer(map.context, listOf("KBOX"), false))
        await { map.mapboxViewport.sources.contains("boxRefl") }

        // With MapOptions gone, even local radar is refused. No layer is added, and the site list
        // reads empty.
        SdkTestMap.revoke()
        val count = map.mapboxViewport.layers.size
        assertFalse(map.addLayer(TWCMapSDKLocalRadarLayer(map.context, listOf("KBOX"), false)))
        assertEquals(count, map.mapboxViewport.layers.size)
        assertEquals(emptyList<Any>(), map.getLocalRadarSiteInfo())
    }

    @Test
    fun localRadarSiteInfo() {
        // Every field comes from the STATUS JSON in MapFixture.
        val info = MapFixture.map().getLocalRadarSiteInfo().single()
        assertEquals(listOf("KBOX", "ONLINE", "Boston", MapFixture.LAT, MapFixture.LON),
            listOf(info.siteId, info.status, info.name, info.latitude, info.longitude))
    }

    @Test
    fun playback() {
        val map = MapFixture.map()
        val radar = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)
        val data = mutableListOf<AnimatorData>()
        radar.setAnimatorDataCallback(object : TWCMapSDKRasterLayer.AnimatorDataCallback {
            override fun onAnimatorDataCallback(animatorData: AnimatorData) { data += animatorData }
        })
        map.addLayer(radar)
        // Waits for the first callback with observed times. The frame count can arrive later.
        await { data.lastOrNull()?.observedToPlaybackTime?.isNotEmpty() }
        val frames = await { radar.animatorInfoState.value?.frameCount?.takeIf { it > 1 } }

        // PAST mode drops the forecast times from the next callback.
        map.animationMode = TWCMapSDKAnimationMode.PAST
        await { data.last().futureToPlaybackTime.isEmpty() }
        map.setDwellRate(300)
        assertEquals(300L, map.mapboxViewport.animator.dwellRate?.duration?.inWholeMilliseconds)
        // Progress 1f puts the playhead at the animator's length.
        map.setAnimationProgress(1f)
        assertEquals(map.mapboxViewport.animator.length, map.mapboxViewport.animator.playhead.frame)
        map.setAnimatorPlayHead(data.last().observedToPlaybackTime.first())
        assertEquals(1, map.mapboxViewport.animator.playhead.frame)

        // isPlaying is true at once. The layer's animator state catches up only after the looper
        // runs.
        map.play()
        assertTrue(map.isPlaying())
        await { radar.animatorInfoState.value?.isPlaying }
        map.stop()
        assertFalse(map.isPlaying())
        assertTrue(frames > 1)
    }

    @Test
    fun tapToCallouts() {
        val map = MapFixture.map()
        map.addLayer(TWCMapSDKAlertLayer(map.context).apply { addAlertType(TWCMapSDKAlertLayerType.Severe) })
        map.addLayer(TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes))
        // Features are found only after the sources have loaded.
        await { map.mapboxViewport.sources.entries.all { it.value.isReady } }
        val taps = mutableListOf<List<TWCMapSDKFeatureProtocol>>()
        map.setTouchListener(object : OnTWCMapTouchEventCallback {
            override fun onTap(features: List<TWCMapSDKFeatureProtocol>) { taps += features }
        })
        map.tapCentre()
        // A tap is reported once, with every feature under the point: here one alert and one
        // earthquake.
        val features = await { taps.firstOrNull() }
        val alert = features.filterIsInstance<TWCMapSDKAlertFeature>().single()
        assertEquals("A1", alert.detailKey)
        assertEquals(listOf("Severe", "#FF0000", "Tornado Warning"),
            listOf("category", "alert_color", "event_description").map { alert.properties[it] })
        val quake = features.single { it.properties["feature_type"] == "Earthquakes" }
        // Magnitude 4.56 is reported to one decimal as "4.6".
        assertEquals(listOf("4.6", "Here"), listOf("magnitude", "place").map { quake.properties[it] })
    }

    @Test
    fun markerTaps() {
        val map = MapFixture.map()
        val source = StaticOverlaySource()
        val home = GeoPoint(MapFixture.LON, MapFixture.LAT)
        // A marker with id user_home_marker is expected back as TWCMapSDKMarker "home" at its
        // feature's coordinates.
        val marker = ImageMarker(home, id = "user_home_marker").apply {
            feature = PointFeature(home, mapOf("latitude" to MapFixture.LAT, "longitude" to MapFixture.LON))
        }
        map.mapboxViewport.sources.add(source.id, source)
        map.mapboxViewport.layers.add("markers", OverlayLayer(source, "markers"))
        source.change(setOf(marker))
        map.setUserLocation(MapFixture.LAT, MapFixture.LON, true)
        // Lets the marker and user location be placed before the tap.
        idle(100)
        val tapped = mutableListOf<List<TWCMapSDKMarker>>()
        map.setMarkerTapEventListener(object : OnTWCMapMarkerTapCallback {
            override fun onMarkerTap(markers: List<TWCMapSDKMarker>) { tapped += markers }
        })
        // Throws, so a marker tap must not also be reported as a feature tap.
        map.setTouchListener(object : OnTWCMapTouchEventCallback {
            override fun onTap(features: List<TWCMapSDKFeatureProtocol>) = throw AssertionError("marker tap reported as features")
        })
        map.tapCentre()
        assertEquals(listOf(TWCMapSDKMarker("home", MapFixture.LAT, MapFixture.LON)), await { tapped.firstOrNull() })
    }
}
