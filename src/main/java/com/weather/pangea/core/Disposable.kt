package com.weather.pangea.core

/** Something that holds resources or subscriptions until it is disposed. */
interface Disposable {
    val isDisposed: Boolean
    fun dispose()
}

/** A disposable that holds nothing. */
object EmptyDisposable : Disposable {
    /**
     * Always reports false, even after dispose, since it holds nothing.
     */
    override val isDisposed: Boolean get() = false
    override fun dispose() = Unit
}

/** Runs [onDispose] once, on the first [dispose]. */
class SimpleDisposable(private val onDispose: () -> Unit = {}) : Disposable {
    override var isDisposed = false
        private set

    override fun dispose() {
        if (isDisposed) return
        // Set before onDispose runs, so a dispose made from inside onDispose returns early.
        isDisposed = true
        onDispose()
    }
}

/** Disposes all of [disposables] together. */
class DisposableGroup(private val disposables: List<Disposable>) : Disposable {
    override var isDisposed = false
        private set

    override fun dispose() {
        isDisposed = true
        disposables.forEach { it.dispose() }
    }
}

/** Something that can be switched between active and inactive until it is disposed. */
interface Activatable : Disposable {
    fun activate()
    fun deactivate()
}

interface Identifiable {
    val id: String
}
