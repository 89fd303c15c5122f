package com.weather.pangea.map

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.SimpleEnableable
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event

/**
 * The gestures a user may make on the map, each on by default and announced when switched. The
 * whole set can be switched off with [isEnabled], which keeps the single flags as they are; a
 * subscriber to [enabled] or [disabled] hears the current state first if it matches.
 */
abstract class MapBehaviors : Disposable {
    /**
     * The whole set starts enabled.
     */
    private val enableable = SimpleEnableable(true)
    private val draggingSource = createEventSource<Boolean>()
    private val zoomingSource = createEventSource<Boolean>()
    private val tiltingSource = createEventSource<Boolean>()
    private val rotatingSource = createEventSource<Boolean>()

    /**
     * Switching the set off leaves dragging and the other flags unchanged, so switching it on
     * again restores them.
     */
    var isEnabled: Boolean
        get() = enableable.isEnabled
        set(value) { enableable.isEnabled = value }
    /**
     * Each flag starts true and announces its changes on the matching event source.
     */
    var dragging: Boolean by event(draggingSource, true)
    var zooming: Boolean by event(zoomingSource, true)
    var tilting: Boolean by event(tiltingSource, true)
    var rotating: Boolean by event(rotatingSource, true)

    val enabled: EventSource<Unit> get() = enableable.enabled
    val disabled: EventSource<Unit> get() = enableable.disabled
    val draggingChanged: EventSource<Boolean> get() = draggingSource
    val zoomingChanged: EventSource<Boolean> get() = zoomingSource
    val tiltingChanged: EventSource<Boolean> get() = tiltingSource
    val rotatingChanged: EventSource<Boolean> get() = rotatingSource

    final override var isDisposed = false
        private set

    /**
     * Completes every source, so subscribers receive nothing further.
     */
    override fun dispose() {
        isDisposed = true
        enableable.complete()
        listOf(draggingSource, zoomingSource, tiltingSource, rotatingSource).forEach { it.complete() }
    }
}
