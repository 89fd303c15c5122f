package com.weather.pangea.core

/**
 * An [EventSource] built on another one: each subscription runs [doSubscribe].
 */
abstract class EventSourceDecorator<out T : Any> : EventSource<T>() {

    abstract fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable

    override fun subscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable =
        doSubscribe(onComplete, onNext)

    override fun plusAssign(action: (T) -> Unit) {
        // Routes through subscribe, so += also runs doSubscribe; the returned Disposable is not
        // kept.
        subscribe(action)
    }
}

/**
 * Returns an [EventSource] that runs [block] anew for each subscriber.
 */
fun <T : Any> createColdEventSource(
    block: (onComplete: () -> Unit, onNext: (T) -> Unit) -> Disposable
): EventSource<T> = object : EventSourceDecorator<T>() {
    // block runs on every subscribe call, so each subscriber gets its own state.
    override fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable = block(onComplete, onNext)
}

/** Subscribes to a source of [Maybe] values with the unwrapped, possibly null, value. */
fun <T> EventSource<Maybe<T>>.nullableSubscribe(onNext: (T?) -> Unit): Disposable =
    subscribe { onNext(it.value) }

/**
 * Like flatMap, but the events of the source mapped from an item stop once [removed] emits that
 * item. An item emitted again replaces its earlier mapped source.
 */
fun <T : Any, R : Any> EventSource<T>.flatMapWithRemove(
    removed: EventSource<T>,
    mapper: (T) -> EventSource<R>
): EventSource<R> = createColdEventSource { onComplete, onNext ->
    val mapped = mutableMapOf<T, Disposable>()
    // Each subscriber gets one group that owns the removed subscription, the source subscription
    // and every mapped one.
    CompositeDisposable().apply {
        // An item with no mapped subscription is ignored.
        this += removed.subscribe { item -> mapped.remove(item)?.let { this -= it } }
        // When the source completes, the whole group is disposed before onComplete, so the mapped
        // sources stop too.
        this += subscribe(
            onComplete = {
                dispose()
                onComplete()
            },
            onNext = { item ->
                mapped.remove(item)?.let { this -= it }
                mapped[item] = mapper(item).subscribeAndAutoDispose(this, onNext)
            }
        )
    }
}
