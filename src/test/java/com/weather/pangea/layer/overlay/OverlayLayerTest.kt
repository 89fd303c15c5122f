package com.weather.pangea.layer.overlay

import android.os.Looper
import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Point
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.map.TestViewport
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.source.overlay.StaticOverlaySource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayLayerTest {
    private val viewport = TestViewport()
    private val circle = CircleMarker(4.0, GeoPoint(1.0, 2.0), id = "circle")
    private val text = TextMarker("hi", GeoPoint(3.0, 4.0), id = "text")
    private val source = StaticOverlaySource("overlays", listOf(circle))
    private val layer = OverlayLayer(source, "layer")
    private val adapter = RecordingShapeAdapter(layer).also { layer.adapter = it }

    @Test
    fun overlaysOfAStaticSourceReachTheAdapter() {
        viewport.sources.add(source.id, source)
        viewport.layers.add(layer.id, layer)
        assertEquals(setOf(circle), adapter.rendered)
        source.add(text)
        assertEquals(setOf(circle, text), adapter.rendered)

        circle.radius = 9.0
        text.text = "ho"
        shadowOf(Looper.getMainLooper()).idle()
        source.change(setOf(text))
        viewport.zoom(4.5)
        viewport.zoom(4.9)
        layer.opacity = 0.0
        assertEquals(emptySet<Any>(), adapter.rendered)
        assertEquals(listOf("update circle", "update text", "process", "remove circle", "zoom"), adapter.calls)

        viewport.layers.remove(layer.id)
        assertTrue(adapter.isDisposed)
    }

    @Test
    fun inspectingAScreenPointFindsTheOverlaysUnderIt() {
        viewport.layers.add(layer.id, layer)
        val found = runBlocking { layer.awaitInspect(Point(5.0, 6.0)) }
        assertEquals(listOf(circle), found)
        assertEquals("find ${Bounds(5.0, 6.0, 5.0, 6.0)}", adapter.calls.single())

        layer.adapter = null
        var empty: List<ShapeOverlay>? = null
        layer.inspect(Point(5.0, 6.0)) { empty = it }
        assertEquals(emptyList<ShapeOverlay>(), empty)
    }
}
