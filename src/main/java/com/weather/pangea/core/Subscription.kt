/*
 * Wraps event and completion handlers as function types; completing runs the completion handler,
 * then drops both, so any later event or completion does nothing.
 */
package com.weather.pangea.core

internal class Subscription(onNext: (event: Any) -> Unit, onComplete: () -> Unit) : (Any) -> Unit, () -> Unit {

    private var onNext: ((event: Any) -> Unit)? = onNext
    private var onComplete: (() -> Unit)? = onComplete

    override operator fun invoke() {
        onComplete?.invoke()
        clear()
    }

    override operator fun invoke(event: Any) {
        onNext?.invoke(event)
    }

    internal fun clear() {
        onComplete = null
        onNext = null
    }
}
