package com.weather.pangea.layer

import android.graphics.Bitmap
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.Size
import com.weather.pangea.core.createEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.location.LocationAdapter
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.layer.location.LocationLayerOptions
import com.weather.pangea.layer.raster.RasterAdapter
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.START
import com.weather.pangea.map.TestLayer
import com.weather.pangea.map.TestViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.raster.RasterFetchOptions
import com.weather.pangea.source.raster.RasterSource
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.time.minus
import com.weather.pangea.time.plus
import kotlinx.datetime.Instant
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The viewport starts at zoom 4, which is below the 5 to 8 fade-in used by the first test, so that
 * layer starts hidden.
 */
@RunWith(RobolectricTestRunner::class)
class LayerTest {
    private val viewport = TestViewport(zoom = 4.0)

    @Test
    fun visibilityFollowsOpacityZoomRangeWithFadesAndTimeRange() {
        // With a fade-in from 5 to 8, the layer is hidden at zoom 4 and shown by zoom 6.
        val layer = TestLayer("layer", fadeIn = DoubleRange(5.0, 8.0))
        viewport.layers.add(layer.id, layer)
        assertFalse(layer.isVisible)
        viewport.zoom(6.0)
        assertTrue(layer.isVisible)
        assertEquals(START, layer.shownTime)

        // Zero opacity hides the layer even inside its zoom range, and any nonzero value shows it
        // again.
        layer.opacity = 0.0
        assertFalse(layer.isVisible)
        layer.opacity = 0.5
        assertTrue(layer.isVisible)
        // A range that starts an hour after the shown time leaves nothing to show, so the layer
        // hides.
        layer.timeRange = ComparableRange(START + TimeSpan(hours = 1), Instant.DISTANT_FUTURE)
        assertFalse(layer.isVisible)

        // Opacity must lie within 0..1, and a time range may not end before it starts.
        assertThrows(IllegalArgumentException::class.java) { layer.opacity = 1.5 }
        assertThrows(IllegalArgumentException::class.java) { layer.timeRange = ComparableRange(START, START - TimeSpan(hours = 1)) }
    }

    @Test
    fun timeRangeSlidesWithTheAnimatorUnlessSlidingIsOff() {
        val sliding = TestLayer("sliding")
        // With sliding off, this layer keeps its range while the animator slides.
        val fixed = TestLayer("fixed").apply { slidingEnabled = false }
        val range = ComparableRange(START, START + TimeSpan(hours = 2))
        listOf(sliding, fixed).forEach {
            it.timeRange = range
            viewport.layers.add(it.id, it)
        }
        var slide = TimeSpan.ZERO
        viewport.animator.timeChanged += { slide = it.slideAmount }
        // Sliding towards an hour before now reports a slide of at least an hour. Each sliding
        // layer adds that slide to both ends, so the range START..START+2h becomes
        // START+slide..START+2h+slide.
        viewport.animator.slideBy(START, currentTime - TimeSpan(hours = 1))

        assertTrue(slide >= TimeSpan(hours = 1))
        assertEquals(ComparableRange(START + slide, START + TimeSpan(hours = 2) + slide), sliding.timeRange)
        assertEquals(range, fixed.timeRange)
        assertEquals(START + slide, sliding.shownTime)
    }

    @Test
    fun theLocationPuckShowsWhileTheLayerIsVisible() {
        // Records the visibility and disposal the layer pushes, so the test can read them back.
        val adapter = object : LocationAdapter {
            override var isVisible = false
            override val locationEvents = createEventSource<Maybe<GeoPoint>>()
            override val bearingEvents = createEventSource<Maybe<Double>>()
            override var isDisposed = false
            override fun dispose() { isDisposed = true }
        }
        val layer = LocationLayer(LocationLayerOptions().apply { id = "location" })
        val puckImages = mutableListOf<Maybe<*>>()
        layer.puckImageChanged += { puckImages += it }
        layer.adapter = adapter
        viewport.layers.add(layer.id, layer)
        assertTrue(adapter.isVisible)
        layer.opacity = 0.0
        assertFalse(adapter.isVisible)
        // Clearing the puck image emits exactly one empty Maybe.
        layer.puckImage = null
        assertEquals(listOf(Maybe(null)), puckImages)

        viewport.layers.remove(layer.id)
        assertTrue(adapter.isDisposed)
    }

    /** Each time has a tileset whose one url is that time. */
    private val source = object : RasterSource("raster") {
        // The source is ready from construction, so the layer never waits on it.
        init { markReady() }
        override val tileSize = Size(256.0, 256.0)
        override val zoomRange = 0..10
        override fun findTileset(time: Instant) = Tileset(zoomRange, listOf("$time"), tileSize, null, GeoBounds.WORLD, null)
        override fun fetch(tiles: List<DataTile<Bitmap>>, options: RasterFetchOptions,
                           callback: (FetchProgress<List<DataTile<Bitmap>>>) -> Unit) = null
    }

    /**
     * Logs each bind as "displayUrls urls" and keeps the failure listener the layer attaches, so
     * the test can raise failures by hand.
     */
    private class Adapter : PullAdapter, RasterAdapter {
        val binds = mutableListOf<String>()
        var disposals = 0
        var onFailure: (Any?) -> Unit = {}
        override val isLoadingChanged = createEventSource<Boolean>()
        override fun bind(displayTileset: Tileset?, tileset: Tileset?) { binds += "${displayTileset?.urls} ${tileset?.urls}" }
        override fun attachFailureListener(listener: (Any?) -> Unit) { onFailure = listener }
        override fun dispose() { disposals++ }
        override val isDisposed get() = disposals > 0
        override fun prefetch(tileset: Tileset?) = Unit
        override fun changeSequence(sequence: TimeSequence?) = Unit
        override fun activate() = Unit
        override fun deactivate() = Unit
    }

    @Test
    fun tilesetsFollowTheFramesAndTheAdapterIsDisposedOnce() {
        val layer = RasterLayer(source)
        val adapter = Adapter().also { layer.adapter = it }
        viewport.layers.add(layer.id, layer)
        viewport.animator.play()
        viewport.scheduler.advanceTimeBy(600)
        // The first bind has no tilesets. Next, both tilesets hold the current frame. Then only
        // the loading tileset moves to the frame an hour later.
        val (now, next) = listOf("[2024-05-01T12:00:00Z]", "[2024-05-01T13:00:00Z]")
        assertEquals(listOf("null null", "$now $now", "$now $next"), adapter.binds.take(3))

        // Repeating the same failure counts one retry, and a null failure clears it.
        adapter.onFailure("request")
        adapter.onFailure("request")
        assertEquals(1, layer.failure?.retryCount)
        adapter.onFailure(null)
        assertNull(layer.failure)

        // Removal disposes the adapter exactly once.
        viewport.layers.remove(layer.id)
        assertEquals(1, adapter.disposals)
    }
}
