/*
 * Holds one replaceable Disposable, disposing the previous one on each assignment and disposing
 * anything given to it after it is itself disposed. It also serves as a property delegate, with
 * getValue and setValue working as reference does.
 */
package com.weather.pangea.core

import kotlin.reflect.KProperty

class DisposableReference : Disposable {

    private var disposed = false
    private var current: Disposable = EmptyDisposable

    /** Assigning works as [setReference] does. */
    var reference: Disposable
        get() = current
        @JvmName("assignReference") set(value) = setReference(value)

    override val isDisposed: Boolean get() = disposed

    override fun dispose() {
        disposed = true
        current.dispose()
        current = EmptyDisposable
    }

    fun setReference(disposable: Disposable) {
        current.dispose()
        when {
            isDisposed -> disposable.dispose()
            // A value that is already disposed is not kept, so the old current, now disposed,
            // stays in place.
            !disposable.isDisposed -> current = disposable
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Disposable) {
        setReference(value)
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Disposable = current
}
