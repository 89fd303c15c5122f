package com.weather.pangea.map

import com.weather.pangea.core.Point
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.layer.location.LocationLayerOptions
import com.weather.pangea.source.Source
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.plus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapViewportTest {
    private val viewport = TestViewport()

    private class TestSource(id: String) : Source(id) {
        var active = false
        fun ready() = markReady()
        override fun activate() { active = true }
        override fun deactivate() { active = false }
    }

    @Test
    fun cameraMovesJumpWithoutAnimationAndEaseOrFlyWithIt() {
        val results = mutableListOf<Boolean>()
        var ends = 0
        viewport.moveEnded += { ends++ }
        // Zoom 30 is clamped to the test viewport's maximum of 20.
        viewport.zoom(30.0, AnimationOptions.NOT_ANIMATING) { results += it }
        assertEquals(20.0, viewport.zoomLevel, 0.0)
        // Options that don't animate jump, default options ease, and flying options fly.
        viewport.zoom(20.0, AnimationOptions()) { results += it }
        // This move has no callback, so only two results are recorded, though all three moves end.
        viewport.center(GeoPoint(5.0, 6.0), AnimationOptions(TimeSpan(milliseconds = 300), easeIn = true))
        viewport.move(ViewOptions(bearing = 90.0, pitch = 80.0), AnimationOptions(TimeSpan(seconds = 1), flying = true))
        assertEquals(listOf("jump", "ease", "fly"), viewport.calls)
        assertEquals(listOf(true, true), results)
        assertEquals(3, ends)
        // Pitch 80 is clamped to the 60 limit.
        assertEquals(MapRegion(viewport.bounds, 20.0, 90.0, 60.0, GeoPoint(5.0, 6.0)), viewport.region)

        viewport.move(ViewOptions(geoCenter = GeoPoint(0.0, 0.0), zoomLevel = 2.0, offset = Point(100.0, 0.0)))
        // 35.15625 is 100/1024 of 360 degrees. At zoom 2 the world spans 1024 pixels, so the
        // 100-pixel offset shifts the center that far west.
        assertEquals(GeoPoint(-35.15625, 0.0), viewport.geoCenter)
    }

    @Test
    fun layersKeepTheirOrderWithinTheirSlot() {
        val top = TestLayer("top")
        val bottom = TestLayer("bottom", LayerSlot.BOTTOM)
        val middle = TestLayer("middle", LayerSlot.MIDDLE)
        val top2 = TestLayer("top2")
        listOf(top, bottom, middle).forEach { viewport.layers.add(it.id, it) }
        // Indexes count within each slot, so every first layer of a slot, and an insert at 0, is
        // at index 0.
        viewport.layers.insert(top2.id, top2, 0)
        assertEquals(listOf("add top TOP 0", "add bottom BOTTOM 0", "add middle MIDDLE 0", "add top2 TOP 0"), viewport.calls)
        assertTrue(top.isActive)
        assertTrue(top.isVisible)

        viewport.calls.clear()
        viewport.layers.remove("top")
        // Inserting top2 at 0 pushed top to index 1.
        assertEquals("remove top TOP 1", viewport.calls.last())
        assertTrue(top.isDisposed)
        // The second location layer is refused.
        assertThrows(IllegalStateException::class.java) {
            listOf("a", "b").forEach { viewport.layers.add(it, LocationLayer(LocationLayerOptions().apply { id = it })) }
        }
    }

    @Test
    fun sourcesFollowTheViewportAndLoadingWaitsForThem() {
        val source = TestSource("s")
        viewport.sources.add(source.id, source)
        assertTrue(source.active)
        // The viewport stays loading while any source is not ready.
        assertTrue(viewport.isLoading)
        source.ready()
        assertFalse(viewport.isLoading)
        viewport.deactivate()
        assertFalse(source.active)
        viewport.sources.remove(source.id)
        assertTrue(source.isDisposed)
        assertTrue(viewport.images.contains("__empty"))
    }

    @Test
    fun animatedLayersThatLoadDelayTheAnimatorUntilTheyHaveLoaded() {
        // Reports loading whenever it is preloading.
        val animated = object : TestLayer("animated") {
            override fun doUpdate() { load(isPreloading) }
        }
        viewport.layers.add(animated.id, animated)
        viewport.animator.play()
        // The next frame, an hour on, is preloading. Its loading holds the animator back.
        viewport.scheduler.advanceTimeBy(600)
        assertTrue(animated.isLoading)
        assertTrue(viewport.isLoading)
        assertTrue(viewport.animator.isDelayed)
        assertEquals(START + TimeSpan(hours = 1), animated.preloadingTime)

        animated.load(false)
        assertFalse(viewport.isLoading)
        assertFalse(viewport.animator.isDelayed)
        // Once loading ends, the held step runs and the playhead reaches frame 2.
        viewport.scheduler.runCurrent()
        assertEquals(2, viewport.animator.playhead.frame)
    }
}
