/*
 * Turns a view's MotionEvent stream into map touches, each carrying a pointer id, a view pixel
 * point and the geographic point the viewport converts it to. Every event rebuilds the active
 * touch list, then fires move, down, cancel or up notifications through the base class. It finally
 * feeds the event to a GestureDetector, which reports taps, presses and long presses. The
 * subscription starts during construction and ends on dispose, which also clears the touch list.
 */
package com.weather.pangea.map

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DisposableReference
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point

/**
 * A map touch implementation that reads motion events from the target view and translates them
 * into touches.
 *
 * @param motionEvents The source of the view's motion events.
 */
public class MotionEventMapTouch constructor(
    private val motionEvents: EventSource<MotionEvent>,
    private val viewport: MapViewport,
    context: Context,
    gestureDetectorFactory: (Context, GestureDetector.OnGestureListener)->GestureDetector = ::GestureDetector
): AbstractMapTouch() {

    /**
     * Gets a collection of `Touches` which are currently active.
     */
    override var touches: List<Touch> = listOf()
        private set

    /**
     * The disposable which is used to unregister for motion events.
     */
    private val motionEventDisposableRef = DisposableReference()
    private var motionEventDisposable: Disposable by motionEventDisposableRef

    /**
     * The factory lets callers supply the detector, defaulting to the platform constructor; each
     * callback builds a touch from the pointer at the event's action index.
     */
    private val gestureDetector = gestureDetectorFactory(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                triggerTap(event.createTouch(event.actionIndex))
                return true
            }

            override fun onShowPress(event: MotionEvent) {
                triggerPress(event.createTouch(event.actionIndex))
            }

            override fun onLongPress(event: MotionEvent) {
                triggerLongPress(event.createTouch(event.actionIndex))
            }
        }
    )

    init {
        registerForEvents()
    }

    /**
     * Unsubscribes and clears the touches before the base class disposes.
     */
    override fun dispose() {
        unregisterForEvents()
        motionEventDisposableRef.dispose()
        super.dispose()
    }

    /**
     * Register to receive updates from the view's motion events.
     */
    private fun registerForEvents() {
        motionEventDisposable = motionEvents.subscribe { event ->
            val newTouches = (0 until event.pointerCount).map { event.createTouch(it) }.toMutableList()
            // Identifies the pointer that triggered a down, up or cancel by its id at the action
            // index.
            val affectedTouch = event.getPointerId(event.actionIndex).let { id -> newTouches.first { it.touchId == id } }
            var upOrDown = listOf<Touch>()
            var move = listOf<Touch>()

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    upOrDown = listOf(affectedTouch)
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_UP -> {
                    upOrDown = listOf(affectedTouch)
                    // Lifted or cancelled pointers are reported but removed from the active list;
                    // a pressed pointer stays in it.
                    newTouches.remove(affectedTouch)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only pointers whose touch differs from the stored touch with the same id
                    // count as moved, so with two fingers down and one still, only the other fires
                    // a move.
                    move = newTouches.filter { newTouch -> newTouch != touches.firstOrNull { it.touchId == newTouch.touchId } }
                }
            }

            // The list is replaced before any notification, so listeners reading touches see the
            // state after this event.
            touches = newTouches

            // Move events are sent before down / up events.
            move.forEach { touch ->
                triggerMove(touch)
            }
            upOrDown.forEach { touch ->
                when(event.actionMasked) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_POINTER_DOWN -> triggerDown(touch)
                    MotionEvent.ACTION_CANCEL -> triggerCancel(touch)
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_POINTER_UP -> triggerUp(touch)
                }
            }

            // The detector gets the event after the down and up notifications have fired.
            gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * Unregister from receiving updates from the view's motion events.
     */
    private fun unregisterForEvents() {
        motionEventDisposable.dispose()
        touches = listOf()
    }

    /**
     * Creates a new touch for the [MotionEvent].
     */
    private fun MotionEvent.createTouch(pointerIndex: Int): Touch {
        // Coordinates are view-relative pixels, converted to a geographic point by the viewport.
        val id = getPointerId(pointerIndex)
        val point = Point(getX(pointerIndex).toDouble(), getY(pointerIndex).toDouble())
        val geo = viewport.convertToGeo(point)
        return Touch(id, geo, point)
    }
}
