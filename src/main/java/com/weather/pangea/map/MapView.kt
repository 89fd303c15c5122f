package com.weather.pangea.map

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource

/**
 * The [FrameLayout] container for the WeatherPangea Map. This class encapsulates an [EngineViewWrapper]
 * and the [MapViewport] bound to it.
 * This class is responsible for synchronizing the lifecycle of the engine and viewport with the host
 * LifecycleOwner.
 */
class MapView private constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    @get:MainThread
    val options: MapViewportOptions
) : FrameLayout(context, attrs, defStyleAttr), LifecycleEventObserver {
    
    private var savedInstanceState: Bundle? = null

    /**
     * The default constructor for the [MapView].
     * @param [context] the view's [Context].
     * @param [options] the [MapViewportOptions] which configure the viewport.
     */
    constructor (context: Context, options: MapViewportOptions) : this(context, null, 0, options)

    /**
     * A callback to the viewport for when it is created.
     * @param [viewport] the [MapViewport] instance this instance wraps.
     */
    fun onViewportReady(viewport: MapViewport) {
        // A viewport that arrives after the host has moved on is brought straight to the state the
        // host is already in.
        this.viewport = viewport
        if (lifecycleState.isAtLeast(Lifecycle.State.STARTED))
            viewport.activate()
        else
            viewport.deactivate()

        // A viewport created after ON_DESTROY is activated or deactivated first and then disposed
        // at once, so it never outlives the host.
        if (lifecycleState == Lifecycle.State.DESTROYED)
            viewport.dispose()
    }

    /**
     * The [EngineViewWrapper] that is used to render the viewport. When set, its [View] is
     * added to the base [FrameLayout].
     */
    var engineView: EngineViewWrapper? = null
        @MainThread get
        @MainThread set (value) {
            // Assigning null throws here, before the old view is removed, so the layout always
            // keeps a view once one has been set.
            value!!
            field = value
            removeAllViews()
            addView(value.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

            // A wrapper set late is replayed through each callback the host has already passed, in
            // create, start, resume order, so it catches up with the lifecycle.
            if (lifecycleState.isAtLeast(Lifecycle.State.CREATED)) {
                value.onCreate(savedInstanceState)
            }

            if (lifecycleState.isAtLeast(Lifecycle.State.STARTED)) {
                value.onStart()
            }

            if (lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
                value.onResume()
            }

            // A destroyed host still gets create before destroy, so the wrapper always sees a
            // matched pair.
            if (lifecycleState == Lifecycle.State.DESTROYED) {
                value.onCreate(savedInstanceState)
                value.onDestroy()
            }
        }

    private var viewport: MapViewport? = null
    private var lifecycleState: Lifecycle.State = Lifecycle.State.INITIALIZED

    private val touchSource: TriggerableEventSource<MotionEvent> = createEventSource()
    private var interceptedEvent: MotionEvent? = null

    /**
     * An [EventSource] which will fire any time this view receives a touch event.
     */
    @get:MainThread
    val touched: EventSource<MotionEvent> get() = touchSource

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> onCreate(savedInstanceState)
            Lifecycle.Event.ON_START -> onStart()
            Lifecycle.Event.ON_RESUME -> onResume()
            Lifecycle.Event.ON_PAUSE -> onPause()
            Lifecycle.Event.ON_STOP -> onStop()
            Lifecycle.Event.ON_DESTROY -> onDestroy()
            Lifecycle.Event.ON_ANY -> Unit
        }
    }

    fun onCreate(savedInstanceState: Bundle? = null) {
        this.savedInstanceState = savedInstanceState
        lifecycleState = Lifecycle.State.CREATED
        engineView?.onCreate(savedInstanceState)
    }

    fun onStart() {
        lifecycleState = Lifecycle.State.STARTED
        viewport?.activate()
        engineView?.onStart()
    }

    fun onResume() {
        lifecycleState = Lifecycle.State.RESUMED
        engineView?.onResume()
    }

    fun onPause() {
        // Pause drops back to STARTED, so a wrapper set now gets create and start but not resume.
        lifecycleState = Lifecycle.State.STARTED
        engineView?.onPause()
    }

    fun onStop() {
        lifecycleState = Lifecycle.State.CREATED
        viewport?.deactivate()
        engineView?.onStop()
    }

    /**
     * Teardown runs before the state becomes DESTROYED; a viewport or wrapper attached later is
     * disposed through the DESTROYED checks.
     */
    fun onDestroy() {
        viewport?.dispose()
        engineView?.onDestroy()
        lifecycleState = Lifecycle.State.DESTROYED
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Listeners see every event passing through the container, including those headed for
        // child views, and the interception result is left unchanged.
        val result = super.onInterceptTouchEvent(event)
        interceptedEvent = event
        touchSource.trigger(event)
        return result
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A down that no child takes reaches this method after onInterceptTouchEvent; listeners
        // already have it.
        val result = super.onTouchEvent(event)

        if (event !== interceptedEvent) touchSource.trigger(event)
        interceptedEvent = null

        return result
    }
}
