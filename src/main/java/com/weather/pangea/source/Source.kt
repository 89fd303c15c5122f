package com.weather.pangea.source

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Identifiable
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.source.feature.Filter

/**
 * Base class of the map's data sources. A source is [isReady] once it has data to offer, tells of
 * new data through [changed] and of failures through [failedSource]; the map activates it while
 * it is shown.
 */
abstract class Source(override val id: String) : Activatable, Identifiable {
    /**
     * Only subclasses can trigger it; others see it through the read-only changed.
     */
    protected val changedSource: TriggerableEventSource<Unit> = createEventSource()
    internal val failedSource: TriggerableEventSource<Throwable> = createEventSource()
    private val readySource: TriggerableEventSource<Unit> = createEventSource()

    /** Fires when the data this source offers has changed. */
    val changed: EventSource<Unit> get() = changedSource

    /** Fires once, when this source first becomes ready. */
    val ready: EventSource<Unit> get() = readySource

    /**
     * Set only through markReady, and never reset once true.
     */
    var isReady: Boolean = false
        private set

    var isActive: Boolean = false
        private set

    final override var isDisposed: Boolean = false
        private set

    /** Marks this source ready; only the first call fires [ready]. */
    protected fun markReady() {
        // The guard makes repeated calls harmless: ready fires exactly once.
        if (!isReady) {
            isReady = true
            readySource.trigger(Unit)
        }
    }

    /**
     * Overrides must call super, or isActive will not follow the map.
     */
    override fun activate() {
        isActive = true
    }

    override fun deactivate() {
        isActive = false
    }

    /**
     * Completes all three events, so listeners hear nothing after dispose. Overrides should call
     * super.
     */
    override fun dispose() {
        isActive = false
        isDisposed = true
        changedSource.complete()
        failedSource.complete()
        readySource.complete()
    }

    companion object {
        /** A filter that keeps every time. */
        fun unfiltered(): Filter = { it }
    }
}
