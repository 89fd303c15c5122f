package com.weather.pangea.map

import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.weather.pangea.core.Point
import com.weather.pangea.geography.GeoPoint
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mapView = MapView(context, MapViewportOptions())
    private val calls = mutableListOf<String>()

    /**
     * Builds a single-pointer event. For the first event of a gesture, the time defaults to the
     * down time.
     */
    private fun touch(action: Int, x: Float, y: Float, downTime: Long, time: Long = downTime) {
        mapView.onTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0))
    }

    private var createdWith: Bundle? = null
    /**
     * Logs each lifecycle call and keeps the state passed to onCreate.
     */
    private val engine = object : EngineViewWrapper {
        override val view = View(context)
        override fun onCreate(savedInstanceState: Bundle?) { calls += "create"; createdWith = savedInstanceState }
        override fun onStart() { calls += "start" }
        override fun onResume() { calls += "resume" }
        override fun onPause() { calls += "pause" }
        override fun onStop() { calls += "stop" }
        override fun onDestroy() { calls += "destroy" }
    }

    @Test
    fun theEngineViewAndViewportFollowTheHostLifecycle() {
        mapView.engineView = engine
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        // The registry replays the skipped events, so ON_RESUME drives create, start and resume,
        // and ON_DESTROY drives pause, stop and destroy.
        owner.registry.addObserver(mapView)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        val viewport = TestViewport()
        // A viewport that becomes ready after create stays inactive until resume.
        mapView.onViewportReady(viewport)
        assertFalse(viewport.isActive)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertTrue(viewport.isActive)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        assertEquals(listOf("create", "start", "resume", "pause", "stop", "destroy"), calls)
        assertTrue(viewport.isDisposed)
    }

    @Test
    fun anEngineViewSetAfterCreateGetsTheSavedState() {
        val saved = Bundle()
        // Create arrives before any engine view. The view set later gets create with the same
        // bundle and no later call.
        mapView.onCreate(saved)
        mapView.engineView = engine
        assertEquals(listOf("create"), calls)
        assertSame(saved, createdWith)
    }

    @Test
    fun motionEventsBecomeTouchesAndGestures() {
        // The test viewport maps screen (100, 50) to geo (10, -5).
        val mapTouch = MotionEventMapTouch(mapView.touched, TestViewport(), context)
        listOf(mapTouch.down, mapTouch.move, mapTouch.up, mapTouch.tap).zip(listOf("down", "move", "up", "tap"))
            .forEach { (source, name) -> source += { calls += "$name ${it.screenPoint.x.toInt()},${it.screenPoint.y.toInt()}" } }
        touch(MotionEvent.ACTION_DOWN, 100f, 50f, 0)
        // A held pointer is listed as a touch with id 0.
        assertEquals(listOf(Touch(0, GeoPoint(10.0, -5.0), Point(100.0, 50.0))), mapTouch.touches)
        touch(MotionEvent.ACTION_UP, 100f, 50f, 0, 50)
        // The tap is expected only once the looper has idled after the 50 ms press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(MotionEvent.ACTION_DOWN, 0f, 0f, 2000)
        // This gesture moves 50 pixels, from (0, 0) to (30, 40), and the expected calls hold no
        // tap for it.
        touch(MotionEvent.ACTION_MOVE, 30f, 40f, 2000, 2100)
        touch(MotionEvent.ACTION_UP, 30f, 40f, 2000, 2200)
        assertEquals(listOf("down 100,50", "up 100,50", "tap 100,50", "down 0,0", "move 30,40", "up 30,40"), calls)
        // After the last up, no pointer is held.
        assertTrue(mapTouch.touches.isEmpty())
    }

    @Test
    fun behaviorsReachTheEngineOnlyWhileEnabled() {
        // Indexes 0 to 3 hold the dragging, zooming, tilting and rotating flags.
        val engine = BooleanArray(4)
        val behaviors = SimpleMapBehaviors(object : EngineBehaviors {
            override fun setEngineDraggingEnabled(enabled: Boolean) { engine[0] = enabled }
            override fun setEngineZoomingEnabled(enabled: Boolean) { engine[1] = enabled }
            override fun setEngineTiltingEnabled(enabled: Boolean) { engine[2] = enabled }
            override fun setEngineRotatingEnabled(enabled: Boolean) { engine[3] = enabled }
        })
        behaviors.rotating = false
        assertEquals(listOf(true, true, true, false), engine.toList())
        // Disabling sends false for every behavior. Tilting set while disabled is kept and applied
        // on re-enable.
        behaviors.isEnabled = false
        behaviors.tilting = false
        assertEquals(listOf(false, false, false, false), engine.toList())
        behaviors.isEnabled = true
        assertEquals(listOf(true, true, false, false), engine.toList())
    }
}
