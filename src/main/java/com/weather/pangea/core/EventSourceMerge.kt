package com.weather.pangea.core

infix fun <T : Any> EventSource<T>.mergeWith(otherSource: EventSource<T>): EventSource<T> = merge(this, otherSource)

/**
 * Merge multiple [EventSource]s into a single [EventSource]. This method does not maintain the order
 * in which items are emitted from each [EventSource].
 */
fun <T : Any> merge(vararg sources: EventSource<T>): EventSource<T> = createColdEventSource { onComplete, onNext ->
  val queue = EventQueue(onNext, onComplete)
  // Completes when every source has completed; with zero sources the count never reaches 0, so the
  // merged source never completes.
  var count = sources.size

  val onSourceComplete = {
    count--
    if (count == 0) queue.complete()
  }

  val disposables = ArrayList<Disposable>(sources.size).apply {
    sources.forEach {
      add(it.subscribe(
          onComplete = onSourceComplete,
          onNext = queue::enqueue
      ))
    }
  }

  // Disposing the group cancels every source subscription together.
  DisposableGroup(disposables)
}
