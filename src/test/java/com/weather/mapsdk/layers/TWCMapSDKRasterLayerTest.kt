package com.weather.mapsdk.layers

import com.weather.mapsdk.SdkTestMap
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.exception.TWCMapException
import com.weather.stubs.server.RasterProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Raster layers added to the map, their series from the data server, and their animator. */
@RunWith(RobolectricTestRunner::class)
class TWCMapSDKRasterLayerTest {
    /**
     * Observed products, then forecast products marked forecast = true.
     */
    private val server = SdkTestMap.start(
        listOf("radar", "satellite", "temperature", "windSpeed").map { RasterProduct(it) } +
            listOf("radarFcst", "radarFcst24hr", "temperatureFcst", "windSpeedFcst", "snowfallFcst", "roadWeatherFcst")
                .map { RasterProduct(it, 15, 48, forecast = true) }
    )

    @After
    fun stop() = SdkTestMap.stop(server)

    /**
     * The callback is set before the layer is added so the first delivery is not missed. Each call
     * of the returned function waits for a non-empty delivery and clears it, so the next call
     * waits for a fresh one.
     */
    private fun TWCMapSDKRasterLayer.awaitData(): () -> AnimatorData {
        var data: AnimatorData? = null
        setAnimatorDataCallback(object : TWCMapSDKRasterLayer.AnimatorDataCallback {
            override fun onAnimatorDataCallback(frames: AnimatorData) {
                if (frames.observedToPlaybackTime.isNotEmpty() || frames.futureToPlaybackTime.isNotEmpty()) data = frames
            }
        })
        return { SdkTestMap.idleUntil { data != null }; data!!.also { data = null } }
    }

    @Test
    fun rasterLayerOfEachKindWithItsObservedAndFutureLayers() {
        SdkTestMap.grant()
        val map = SdkTestMap.mapView()
        for (type in TWCMapSDKRasterLayerType.entries) {
            val layer = TWCMapSDKRasterLayer(type)
            val data = layer.awaitData()
            assertTrue(map.addLayer(layer))
            // Observed layers come first, then future ones, each named obs_ or fut_, then product,
            // then type name.
            val ids = type.observedProducts().map { "obs_${it}_${type.name}" } + type.futureProducts().map { "fut_${it}_${type.name}" }
            assertEquals(ids, layer.pangeaLayers.map { it.id })
            // Weather layers go under the basemap's roads.
            assertEquals(map.mapboxViewport.layers.order.indexOf("Basemap Road Layers") - ids.size,
                map.mapboxViewport.layers.order.indexOf(ids.first()))
            // The animator runs over the frames of the layer's own sections.
            val frames = data()
            assertEquals(type.observedProducts().isNotEmpty(), frames.observedToPlaybackTime.isNotEmpty())
            assertEquals(type.futureProducts().isNotEmpty(), frames.futureToPlaybackTime.isNotEmpty())
            assertEquals(frames.observedToPlaybackTime.size + frames.futureToPlaybackTime.size,
                map.mapboxViewport.animator.storyBoard.sumOf { it.frames })
            map.removeLayer(layer)
        }
    }

    @Test
    fun radarAnimatorPerAnimationMode() {
        SdkTestMap.grant()
        val map = SdkTestMap.mapView()
        val layer = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)
        val data = layer.awaitData()
        map.addLayer(layer)
        val animator = map.mapboxViewport.animator

        // Combined: the twelve observed frames, then the forecast frames after them.
        val combined = data()
        val observed = combined.observedToPlaybackTime
        val future = combined.futureToPlaybackTime
        assertEquals(12, observed.size)
        assertTrue(future.isNotEmpty() && future.first() > observed.last())
        // The storyboard has four sections: 12 observed frames, two empty sections, then the
        // forecast frames.
        assertEquals(listOf(12, 0, 0, future.size), animator.storyBoard.map { it.frames })
        // The playhead starts on the latest observation, halfway through the timeline.
        assertEquals(observed.last(), layer.animatorInfoState.value!!.timeMillis)
        assertEquals(0.5f, layer.animatorProgressState.value)
        animator.playhead.move(animator.length)
        assertEquals(1f, layer.animatorProgressState.value)
        assertEquals(future.last(), animator.time.toEpochMilliseconds())

        map.animationMode = TWCMapSDKAnimationMode.PAST
        // AnimatorData takes future times first and observed times second.
        assertEquals(AnimatorData(emptyList(), observed), data())
        assertEquals(listOf(12), animator.storyBoard.map { it.frames })
        // Observed frames alone run over the whole timeline.
        assertEquals(1f, layer.animatorProgressState.value)

        map.animationMode = TWCMapSDKAnimationMode.FUTURE
        assertEquals(AnimatorData(future, emptyList()), data())
        assertEquals(future.first(), animator.time.toEpochMilliseconds())
    }

    @Test
    fun setupIsRefusedWithoutTheGrantOrItsProductSet() {
        // Keys are granted, but no product set is.
        SdkTestMap.grant(auth = """{"features":[{"settings":[{"gen2_settings":{"mapbox_key":"token","sun_api_key":"key"}}]}]}""")
        val layer = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)
        assertEquals("Missing required SUN PRODUCT SET to add or remove layers.",
            assertThrows(TWCMapException::class.java) { layer.setupLayer() }.message)
        // With the grant revoked, the authentication check answers instead.
        SdkTestMap.revoke()
        assertEquals("MapSDK is not authenticated.", assertThrows(TWCMapException::class.java) { layer.setupLayer() }.message)
    }
}
