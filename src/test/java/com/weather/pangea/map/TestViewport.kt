package com.weather.pangea.map

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerAdapter
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.time.Animator
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.datetime.Instant

/**
 * Animator start time shared by the tests.
 */
val START: Instant = Instant.parse("2024-05-01T12:00:00Z")

/** Lands at once where asked; screen (x, y) is geo (x / 10, -y / 10); records the layer hooks. */
class TestViewport(val scheduler: TestCoroutineScheduler = TestCoroutineScheduler(), zoom: Double = 3.0) : MapViewport(
    MapRegion(GeoBounds(-20.0, -15.0, 20.0, 15.0), zoom, 0.0, 0.0, GeoPoint(0.0, 0.0)),
    MapViewportOptions().apply {
        // Three frames over two hours puts frames an hour apart. The empty refresh flow and the
        // test dispatcher mean time moves only when the test advances the scheduler.
        animator = Animator(slidingEnabled = false, startTime = START, storyBoard = listOf(FrameSpan(3, TimeSpan(hours = 2))),
            coroutineContext = StandardTestDispatcher(scheduler), systemRefreshFlow = emptyFlow())
    },
    1.0
) {
    override val zoomRange = DoubleRange(0.0, 20.0)
    // Tests rely on the 60 pitch limit and the 20 zoom limit.
    override val pitchRange = DoubleRange(0.0, 60.0)
    override val size = Size(400.0, 300.0)
    override val touch: MapTouch = object : AbstractMapTouch() {
        override val touches = emptyList<Touch>()
    }
    override val behaviors: MapBehaviors = object : MapBehaviors() {}
    val calls = mutableListOf<String>()

    // Every camera call logs its kind and lands at once, keeping the current bounds. It passes
    // through moving and back once, so each move ends exactly once, and it always succeeds.
    private fun land(kind: String, state: CameraState, callback: (Boolean) -> Unit) {
        calls += kind
        setMovingState(true)
        setRegionTo(MapRegion(region.bounds, state.zoomLevel, state.bearing, state.pitch, state.geoCenter))
        setMovingState(false)
        callback(true)
    }

    override fun moveCamera(state: CameraState, options: AnimationOptions, callback: (Boolean) -> Unit) = land("ease", state, callback)
    override fun flyCamera(state: CameraState, options: AnimationOptions, callback: (Boolean) -> Unit) = land("fly", state, callback)
    override fun jumpCamera(state: CameraState, callback: (Boolean) -> Unit) = land("jump", state, callback)
    override fun convertToGeo(point: Point) = GeoPoint(point.x / 10, -point.y / 10)
    override fun changeBasemap(basemap: Any?, callback: () -> Unit) = callback()
    // Never yields tiles.
    override fun calculateTiles(
        region: MapRegion, zoomRange: IntRange, tileSize: Size, tileScheme: TileScheme,
        factory: (x: Int, y: Int, zoom: Int, tileSize: Size) -> Tile
    ) = emptyList<Tile>()

    // Layer operations are logged as "add id SLOT index" and so on, for the order checks.
    override fun addLayer(layer: Layer, index: Int, slot: LayerSlot) { calls += "add ${layer.id} $slot $index" }
    override fun moveLayer(layer: Layer, fromSlot: LayerSlot, fromIndex: Int, toSlot: LayerSlot, toIndex: Int) { calls += "move ${layer.id} $fromIndex $toIndex" }
    override fun removeLayer(layer: Layer, index: Int, slot: LayerSlot) { calls += "remove ${layer.id} $slot $index" }
}

/**
 * Exposes the protected display time, preload time and loading state, with opacity 1 and the
 * default zoom and time ranges.
 */
open class TestLayer(
    id: String,
    slot: LayerSlot = LayerSlot.TOP,
    fadeIn: DoubleRange? = null
) : Layer(id, 1.0, DEFAULT_ZOOM_RANGE, DEFAULT_TIME_RANGE, true, true, fadeIn, null, slot) {
    override val adapter: LayerAdapter? = null
    val shownTime get() = displayTime
    val preloadingTime get() = preloadTime
    fun load(loading: Boolean) = setLoadingState(loading)
}
