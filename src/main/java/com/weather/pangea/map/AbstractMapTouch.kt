package com.weather.pangea.map

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource

/**
 * Base of [MapTouch] implementations: holds the event sources, which subclasses fire through the
 * trigger functions, and completes them on [dispose].
 */
abstract class AbstractMapTouch : MapTouch {
    /**
     * The sources are private, so only subclasses can fire events, through the trigger functions.
     */
    private val tapSource = createEventSource<Touch>()
    private val pressSource = createEventSource<Touch>()
    private val longPressSource = createEventSource<Touch>()
    private val downSource = createEventSource<Touch>()
    private val upSource = createEventSource<Touch>()
    private val moveSource = createEventSource<Touch>()
    private val cancelSource = createEventSource<Touch>()

    /**
     * Exposed only as EventSource, so subscribers can listen but cannot trigger.
     */
    override val tap: EventSource<Touch> get() = tapSource
    override val press: EventSource<Touch> get() = pressSource
    override val longPress: EventSource<Touch> get() = longPressSource
    override val down: EventSource<Touch> get() = downSource
    override val up: EventSource<Touch> get() = upSource
    override val move: EventSource<Touch> get() = moveSource
    override val cancel: EventSource<Touch> get() = cancelSource

    /**
     * Final with a private setter, so only dispose here can set it.
     */
    final override var isDisposed = false
        private set

    protected fun triggerTap(touch: Touch) = tapSource.trigger(touch)
    protected fun triggerPress(touch: Touch) = pressSource.trigger(touch)
    protected fun triggerLongPress(touch: Touch) = longPressSource.trigger(touch)
    protected fun triggerDown(touch: Touch) = downSource.trigger(touch)
    protected fun triggerUp(touch: Touch) = upSource.trigger(touch)
    protected fun triggerMove(touch: Touch) = moveSource.trigger(touch)
    protected fun triggerCancel(touch: Touch) = cancelSource.trigger(touch)

    /**
     * A subclass that overrides this must call super, or the sources are never completed.
     */
    override fun dispose() {
        // The flag is set before completing, so a subscriber reacting to completion already sees
        // the object disposed.
        isDisposed = true
        listOf(tapSource, pressSource, longPressSource, downSource, upSource, moveSource, cancelSource)
            .forEach { it.complete() }
    }
}
