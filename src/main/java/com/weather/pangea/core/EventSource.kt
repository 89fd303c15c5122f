package com.weather.pangea.core

/** Represents an event source that will emit events. */
abstract class EventSource<out T : Any> {
  
  abstract fun subscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable
  abstract operator fun plusAssign(action: (T) -> Unit)

  fun subscribe(onNext: (T) -> Unit): Disposable = subscribe(onComplete = {}, onNext = onNext)

  fun filter(predicate: (T) -> Boolean): EventSource<T> = object : EventSourceDecorator<T>() {
    override fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable {
      return this@EventSource.subscribe(onComplete) {
        if (predicate(it)) {
          onNext(it)
        }
      }
    }
  }

  /**
   * Transforms the emitted events with the given [mapFunction].
   */
  fun <R : Any> map(mapFunction: (T) -> R): EventSource<R> = object : EventSourceDecorator<R>() {
    override fun doSubscribe(onComplete: () -> Unit, onNext: (R) -> Unit): Disposable {
      return this@EventSource.subscribe(onComplete) {
        onNext(mapFunction(it))
      }
    }
  }

  /**
   * For every emitted item, map that item to an [EventSource] that will emit items. This method
   * will then emit items from every produced [EventSource] in the order in which they are produced.
   */
  fun <R : Any> flatMap(mapFunction: (T) -> EventSource<R>): EventSource<R> = object : EventSourceDecorator<R>() {
    override fun doSubscribe(onComplete: () -> Unit, onNext: (R) -> Unit): Disposable {
      val queue = EventQueue(onNext, onComplete)
      // Starts at 1 for the outer source itself; each mapped source adds one, so the queue
      // completes only after the outer source and every inner source have completed.
      var count = 1

      val onSourceComplete = {
        count--
        if (count == 0) queue.complete()
      }

      // Inner subscriptions are auto-disposed into this composite, so disposing the result cancels
      // the outer source and every inner one still running.
      return CompositeDisposable().apply {
        this += this@EventSource.subscribe(
            onComplete = onSourceComplete,
            onNext = {
              count++
              val mapped = mapFunction(it)
              mapped.subscribeAndAutoDispose(this, onSourceComplete, queue::enqueue)
            }
        )
      }
    }
  }

  /**
   * Same as `take(1)`. Emits only the first item.
   * @return An [EventSource] that only emits the first item.
   */
  fun first(): EventSource<T> = take(1)

  /**
   * Emits only the first [count] items and completes once the last of them is emitted.
   */
  fun take(count: Int): EventSource<T> {
    require(count > 0) { "count, $count, is not positive" }

    return object : EventSourceDecorator<T>() {
      override fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable {
        // Counted per subscription, so every subscriber receives its own first [count] items.
        var numberTaken = 0
        val reference = DisposableReference()

        reference.reference = this@EventSource.subscribe(
            onComplete = onComplete,
            onNext = {
              if (++numberTaken == count) {
                // Disposes before forwarding the last item, so an item emitted synchronously by
                // onNext cannot push the count past [count].
                reference.dispose()
              }
              onNext(it)
              if (numberTaken == count) {
                onComplete()
              }
            }
        )
        return reference
      }
    }
  }

  /**
   * Skips the first [count] items from being emitted.
   */
  fun drop(count: Int): EventSource<T> {
    require(count > 0) { "count, $count, is not positive" }

    return object : EventSourceDecorator<T>() {
      override fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable {
        // Counted per subscription like in take: each subscriber has its first [count] items dropped.
        var numberDropped = 0
        return this@EventSource.subscribe(
            onComplete = onComplete,
            onNext = {
              if (numberDropped == count) {
                onNext(it)
              } else {
                numberDropped++
              }
            }
        )
      }
    }
  }

  /**
   * Only emits the item if it is different than the previously emitted item.
   */
  fun uniqueUntilChanged(): EventSource<T> = object : EventSourceDecorator<T>() {
    override fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable {
      // Starts as null, so a leading null item is swallowed; uniqueUntilChangedBy uses
      // UNINITIALIZED to avoid this.
      var previousItem: Any? = null

      return this@EventSource.subscribe(
          onComplete = onComplete,
          onNext = {
            if (it != previousItem) {
              previousItem = it
              onNext(it)
            }
          }
      )
    }
  }

  /**
   * Only emits the item if the selector produces a value that differs from the value produced by
   * the previously emitted item.
   */
  fun uniqueUntilChangedBy(selector: (T) -> Any?): EventSource<T> = object : EventSourceDecorator<T>() {
    override fun doSubscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable {
      // A sentinel no selector result can equal, so the first item is always emitted, even when
      // the selector returns null.
      var previousCriteria: Any? = UNINITIALIZED

      return this@EventSource.subscribe(
          onComplete = onComplete,
          onNext = {
            val currentCriteria = selector(it)
            if (currentCriteria != previousCriteria) {
              previousCriteria = currentCriteria
              onNext(it)
            }
          }
      )
    }
  }

  /**
   * Returns an [EventSource] that:
   *  - Subscribes when the first subscriber subscribes
   *  - Unsubscribes when the last subscriber unsubscribes
   */
  fun refCount(): EventSource<T> = createEventSource { subject: TriggerableEventSource<T> ->
    subscribe(
        subject::complete,
        subject::trigger
    )
  }

  fun subscribeAndAutoDispose(compositeDisposable: CompositeDisposable, onNext: (T) -> Unit): Disposable {
    return subscribeAndAutoDispose(compositeDisposable, onComplete = {}, onNext = onNext)
  }

  /**
   * Subscribes and adds the subscription to [compositeDisposable], removing it again once this
   * source completes.
   */
  fun subscribeAndAutoDispose(
      compositeDisposable: CompositeDisposable,
      onComplete: () -> Unit,
      onNext: (T) -> Unit): Disposable {
    
    // The reference exists before subscribing so onComplete can remove it even when the source
    // completes synchronously inside subscribe.
    val reference = DisposableReference()

    reference.reference = subscribe(
        onComplete = {
          compositeDisposable -= reference
          onComplete()
        },
        onNext = onNext
    )

    // Added after subscribing; a source that completed synchronously has already run the removal,
    // so the reference then stays in the composite.
    compositeDisposable += reference
    return reference
  }
}

/** A sentinel that equals no selector result. */
private val UNINITIALIZED = Any()
