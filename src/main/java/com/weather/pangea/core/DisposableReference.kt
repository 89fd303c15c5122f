package com.weather.pangea.core

import kotlin.reflect.KProperty

class DisposableReference : Disposable {

    private var disposed = false
    private var reference: Disposable = EmptyDisposable

    override val isDisposed: Boolean get() = disposed

    override fun dispose() {
        disposed = true
        reference.dispose()
        reference = EmptyDisposable
    }

    fun setReference(disposable: Disposable) {
        // The old reference is always disposed, even when the new one is not kept.
        reference.dispose()
        when {
            isDisposed -> disposable.dispose()
            // An already disposed argument leaves the previously disposed reference in place.
            !disposable.isDisposed -> reference = disposable
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Disposable) {
        setReference(value)
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Disposable = reference
}
