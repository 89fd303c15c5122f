package com.weather.pangea.core

/**
 * An enabled state. A subscriber to [enabled] or [disabled] hears the current state first if it
 * matches, then each change to it.
 */
class SimpleEnableable(initiallyEnabled: Boolean) {
    private val enabledSource = createEventSource<Boolean>()
    var isEnabled by event(enabledSource, initiallyEnabled)

    /**
     * isEnabled is read when this getter runs, so a source that is kept and subscribed later
     * starts from that earlier state.
     */
    val enabled: EventSource<Unit> get() = becameTrue(enabledSource.startWith(isEnabled))
    val disabled: EventSource<Unit> get() = becameFalse(enabledSource.startWith(isEnabled))

    fun complete() = enabledSource.complete()
}
