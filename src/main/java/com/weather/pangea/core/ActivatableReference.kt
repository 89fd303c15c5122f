/*
 * Holds one replaceable Activatable and forwards activate, deactivate and dispose to it, starting
 * active and remembering that flag so each newly set activatable takes the holder's current state.
 * Setting a new one disposes the previous one, and once the holder is disposed, anything set is
 * deactivated and disposed at once.
 */
package com.weather.pangea.core

class ActivatableReference : Activatable {

    private var disposed = false
    private var active = true
    private var current: Activatable? = null

    /** Assigning a new activatable works as [setReference] does. */
    var reference: Activatable?
        get() = current
        @JvmName("assignReference") set(value) {
            // A null assignment is ignored and keeps the current activatable.
            value?.let(::setReference)
        }

    fun isActive() = active

    override val isDisposed: Boolean get() = disposed

    override fun activate() {
        active = true
        current?.activate()
    }

    override fun deactivate() {
        active = false
        current?.deactivate()
    }

    override fun dispose() {
        deactivate()
        disposed = true
        current?.dispose()
        current = null
    }

    fun setReference(activatable: Activatable) {
        if (isDisposed) {
            activatable.deactivate()
            activatable.dispose()
            return
        }

        current?.deactivate()
        current?.dispose()
        current = activatable
        if (isActive()) activatable.activate()
        else activatable.deactivate()
    }
}
