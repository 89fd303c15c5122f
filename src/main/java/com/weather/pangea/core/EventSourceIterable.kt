package com.weather.pangea.core

/** Emits every item of each emitted [Iterable] */
fun EventSource.flatten(): EventSource =
    flatMap { (it as Iterable<Any>).toEventSource() }

/** Returns an [EventSource] that will emit each item in the Iterable */
fun Iterable<Any>.toEventSource(): EventSource =
    createColdEventSource { onComplete: () -> Unit, onNext: (Any?) -> Unit ->
      forEach { item -> onNext(item) }
      // Completes synchronously after the last item, so a subscriber receives everything before
      // subscribe returns.
      onComplete()
      // Nothing to cancel; all items were already emitted.
      SimpleDisposable()
    }

fun eventSourceOf(vararg items: Any): EventSource = items.toList().toEventSource()

/** Emits [event] to every subscriber before the items of this source */
fun EventSource.startWith(event: Any): EventSource = object : EventSourceDecorator() {
  override fun doSubscribe(onComplete: () -> Unit, onNext: (Any?) -> Unit): Disposable {
    // Emitted synchronously before subscribing upstream, once per subscriber.
    onNext(event)
    return this@startWith.subscribe(onComplete, onNext)
  }
}
