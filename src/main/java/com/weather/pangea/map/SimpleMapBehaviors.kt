/*
 * Mirrors the dragging, zooming, tilting and rotating flags of MapBehaviors onto an engine.
 * Construction subscribes to each flag's change event and pushes the current flags. The disabled
 * event drops those subscriptions and turns all four engine behaviors off. The enabled event drops
 * them, re-pushes the current flags and subscribes again.
 */
package com.weather.pangea.map

import com.weather.pangea.core.CompositeDisposable

/**
 * A simple [MapBehaviors] implementation which delegates all behavior enabling calls to an [EngineBehaviors] instance.
 */
internal class SimpleMapBehaviors(private val engine: EngineBehaviors) : MapBehaviors() {

    private val disposables = CompositeDisposable()

    init {
        listenForBehaviorChanges()
        disabled.subscribe {
            disposables.clear()
            engine.setEngineDraggingEnabled(false)
            engine.setEngineZoomingEnabled(false)
            engine.setEngineTiltingEnabled(false)
            engine.setEngineRotatingEnabled(false)
        }
        enabled.subscribe {
            // Clearing before re-subscribing keeps one listener per flag; without it each enable
            // would add another set.
            disposables.clear()
            syncEngine()
            listenForBehaviorChanges()
        }
        syncEngine()
    }

    private fun syncEngine() {
        engine.setEngineDraggingEnabled(dragging)
        engine.setEngineZoomingEnabled(zooming)
        engine.setEngineTiltingEnabled(tilting)
        engine.setEngineRotatingEnabled(rotating)
    }

    private fun listenForBehaviorChanges() {
        disposables += draggingChanged.subscribe { engine.setEngineDraggingEnabled(it) }
        disposables += zoomingChanged.subscribe { engine.setEngineZoomingEnabled(it) }
        disposables += rotatingChanged.subscribe { engine.setEngineRotatingEnabled(it) }
        disposables += tiltingChanged.subscribe { engine.setEngineTiltingEnabled(it) }
    }

    override fun dispose() {
        disposables.dispose()
        super.dispose()
    }
}
