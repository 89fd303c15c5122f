package com.weather.pangea.core

/** Emits every item of each emitted [Iterable] */
fun <T : Any> EventSource<Iterable<T>>.flatten(): EventSource<T> =
    flatMap { it.toEventSource() }

/** Returns an [EventSource] that will emit each item in the Iterable */
fun <T : Any> Iterable<T>.toEventSource(): EventSource<T> =
    createColdEventSource { onComplete: () -> Unit, onNext: (T) -> Unit ->
      forEach { item -> onNext(item) }
      // Completes synchronously after the last item, so a subscriber receives everything before
      // subscribe returns.
      onComplete()
      // Nothing to cancel; all items were already emitted.
      SimpleDisposable()
    }

fun <T : Any> eventSourceOf(vararg items: T): EventSource<T> = items.toList().toEventSource()

/** Emits [event] to every subscriber before the items of this source */
fun <T : Any> EventSource<T>.startWith(event: T): EventSource<T> = object : EventSourceDecorator<T>() {
  override fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable {
    // Emitted synchronously before subscribing upstream, once per subscriber.
    onNext(event)
    return this@startWith.subscribe(onComplete, onNext)
  }
}
