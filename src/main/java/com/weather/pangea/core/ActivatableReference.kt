package com.weather.pangea.core

class ActivatableReference : Activatable {

    private var disposed = false
    private var active = true
    private var reference: Activatable? = null

    fun isActive() = active

    override val isDisposed: Boolean get() = disposed

    override fun activate() {
        active = true
        reference?.activate()
    }

    override fun deactivate() {
        active = false
        reference?.deactivate()
    }

    override fun dispose() {
        // Deactivation comes first so the held reference sees deactivate before dispose.
        deactivate()
        disposed = true
        reference?.dispose()
        reference = null
    }

    /**
     * After disposal any new activatable is deactivated and disposed at once instead of stored.
     */
    fun setReference(activatable: Activatable) {
        if (isDisposed) {
            activatable.deactivate()
            activatable.dispose()
            return
        }

        // The previous reference is deactivated and disposed before the new one takes its place.
        reference?.deactivate()
        reference?.dispose()
        reference = activatable
        // The new reference mirrors this holder's current active state.
        if (isActive()) activatable.activate()
        else activatable.deactivate()
    }
}
