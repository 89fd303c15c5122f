package com.weather.pangea.layer.overlay

import android.os.Looper
import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.core.Point
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.map.TestViewport
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.source.overlay.StaticOverlaySource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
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
    /**
     * The adapter is attached before the layer joins the viewport.
     */
    private val adapter = RecordingShapeAdapter(layer).also { layer.adapter = it }

    @Test
    fun overlaysOfAStaticSourceReachTheAdapter() {
        viewport.layers.add(layer.id, layer)
        assertEquals(setOf(circle), adapter.rendered)
        source.add(text)
        assertEquals(setOf(circle, text), adapter.rendered)

        // Each sort index change is logged as an update for that overlay.
        circle.sortIndex = 9.0
        text.sortIndex = 8.0
        // Idling the main looper flushes the queued updates with a single processUpdates.
        shadowOf(Looper.getMainLooper()).idle()
        // Dropping the circle from the source logs its removal.
        source.change(setOf(text))
        // Two zoom changes in a row show up as a single processZoomChange.
        viewport.zoom(4.5)
        viewport.zoom(4.9)
        // Zero opacity renders nothing.
        layer.opacity = 0.0
        assertEquals(emptySet<Any>(), adapter.rendered)
        assertEquals(listOf("update circle", "update text", "process", "remove circle", "zoom"), adapter.calls)

        viewport.layers.remove(layer.id)
        assertTrue(adapter.isDisposed)
    }

    @Test
    fun inspectingAScreenPointFindsTheOverlaysUnderIt() {
        viewport.layers.add(layer.id, layer)
        // Inspecting a point asks the adapter for the zero-size bounds at that point.
        val found = runBlocking { layer.awaitInspect(Point(5.0, 6.0)) }
        assertEquals(listOf(circle), found)
        assertEquals("find ${Bounds(5.0, 6.0, 5.0, 6.0)}", adapter.calls.single())

        // Without an adapter, inspect still calls back, with an empty list.
        layer.adapter = null
        var empty: List<ShapeOverlay>? = null
        layer.inspect(Point(5.0, 6.0)) { empty = it }
        assertEquals(emptyList<ShapeOverlay>(), empty)
    }
}

/**
 * Keeps the last rendered set, logs other calls as "verb id", and answers findOverlays with
 * everything rendered.
 */
class RecordingShapeAdapter(override val layer: ShapeLayer) : ShapeAdapter {
    var rendered = setOf<Overlay>()
    val calls = mutableListOf<String>()
    override var isDisposed = false

    override fun renderOverlays(overlays: Set<Overlay>) { rendered = overlays.toSet() }
    override fun updateOverlay(overlay: Overlay) { calls += "update ${overlay.id}" }
    override fun removeOverlay(overlay: Overlay) { calls += "remove ${overlay.id}" }
    override fun processUpdates() { calls += "process" }
    override fun processZoomChange() { calls += "zoom" }
    override fun findOverlays(bounds: Bounds, callback: (List<ShapeOverlay>) -> Unit): Disposable {
        calls += "find $bounds"
        callback(rendered.toList())
        return EmptyDisposable
    }
    override fun dispose() { isDisposed = true }
}
