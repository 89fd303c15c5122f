/*
 * Collects disposables to dispose together. Once the composite is disposed, anything added is
 * disposed at once, and disposables that are already disposed are not stored.
 */
package com.weather.pangea.core

class CompositeDisposable : Disposable {

    private var disposed = false
    private val disposables = mutableListOf<Disposable>()

    override val isDisposed: Boolean get() = disposed

    override fun dispose() {
        disposed = true
        clear()
    }

    operator fun plusAssign(disposable: Disposable) {
        when {
            isDisposed -> disposable.dispose()
            !disposable.isDisposed -> disposables.add(disposable)
        }
    }

    operator fun minusAssign(disposable: Disposable) {
        disposables.remove(disposable)
        disposable.dispose()
    }

    fun clear() {
        // Clearing the list before disposing a copy keeps it consistent if a disposal adds to or
        // removes from this composite.
        val snapshot = disposables.toList()
        disposables.clear()

        for (disposable in snapshot) disposable.dispose()
    }
}
