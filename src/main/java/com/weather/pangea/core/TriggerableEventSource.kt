package com.weather.pangea.core

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * An [EventSource] whose events are pushed with [trigger] and ended with [complete].
 *
 * Events triggered by a subscriber while an event is being delivered are queued, so every
 * subscriber sees the events in the order in which they were triggered. [onActivate] runs when the
 * first subscriber arrives; the [Disposable] it returns is disposed when the last one leaves.
 */
class TriggerableEventSource<T : Any>(
    private val onActivate: (TriggerableEventSource<T>) -> Disposable = { EmptyDisposable }
) : EventSource<T>() {

    private val subscriptions = mutableListOf<Subscription>()
    private var activation: Disposable = EmptyDisposable
    private var isCompleted = false

    // Subscribers are copied before each delivery, so subscribing or unsubscribing inside a
    // callback does not change the current round. On completion the list is cleared before the
    // callbacks run.
    private val queue = EventQueue<T>(
        onNext = { event -> subscriptions.toList().forEach { it(event) } },
        onComplete = {
            val completed = subscriptions.toList()
            subscriptions.clear()
            completed.forEach { it() }
            activation.dispose()
        }
    )

    fun trigger(value: T) = queue.enqueue(value)

    fun complete() {
        // Only the first complete reaches the queue; later calls return here.
        if (isCompleted) return
        isCompleted = true
        queue.complete()
    }

    /** A property delegate that triggers this source with each value assigned. */
    fun event(initial: T, validate: (T) -> Unit = {}): ReadWriteProperty<Any?, T> =
        SourcePropertyDelegate(this, initial, { it }, validate)

    override fun subscribe(onComplete: () -> Unit, onNext: (T) -> Unit): Disposable {
        // A subscriber that arrives after completion gets onComplete at once and holds nothing.
        if (isCompleted) {
            onComplete()
            return EmptyDisposable
        }
        @Suppress("UNCHECKED_CAST")
        val subscription = Subscription({ onNext(it as T) }, onComplete)
        subscriptions += subscription
        // onActivate runs again whenever the count drops to zero and a new first subscriber
        // arrives.
        if (subscriptions.size == 1) {
            val activated = onActivate(this)
            // A source that completed while activating has nothing left to keep running.
            if (isCompleted) activated.dispose() else activation = activated
        }
        return SimpleDisposable {
            subscription.clear()
            // Only the last subscriber to leave disposes the activation; it is reset so the next
            // first subscriber activates again.
            if (subscriptions.remove(subscription) && subscriptions.isEmpty()) {
                activation.dispose()
                activation = EmptyDisposable
            }
        }
    }

    override fun plusAssign(action: (T) -> Unit) {
        // The returned Disposable is not kept, so this action stays subscribed until the source
        // completes.
        subscribe(action)
    }
}

/**
 * Holds a property value; each assignment is validated, stored, then triggered through [mapper].
 * Equal values are triggered too; subscribers wanting real changes use uniqueUntilChanged.
 */
internal class SourcePropertyDelegate<T, E : Any>(
    private val source: TriggerableEventSource<E>,
    private var value: T,
    private val mapper: (T) -> E,
    private val validate: (T) -> Unit
) : ReadWriteProperty<Any?, T> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // validate runs first, so a validate that throws keeps the old value and triggers nothing.
        validate(value)
        this.value = value
        source.trigger(mapper(value))
    }
}

fun <T : Any> createEventSource(onActivate: (TriggerableEventSource<T>) -> Disposable = { EmptyDisposable }): TriggerableEventSource<T> {
    return TriggerableEventSource(onActivate)
}

/**
 * Non-null variant: the value itself is triggered.
 */
fun <T : Any> event(source: TriggerableEventSource<T>, value: T, validate: (T) -> Unit = {}): ReadWriteProperty<Any?, T> {
    return SourcePropertyDelegate(source, value, { it }, validate)
}

/**
 * Nullable variant: the value is triggered wrapped in a [Maybe], since events are never null.
 */
fun <T : Any> optionalEvent(source: TriggerableEventSource<Maybe<T>>, value: T?, validate: (T?) -> Unit = {}): ReadWriteProperty<Any?, T?> {
    return SourcePropertyDelegate(source, value, { Maybe(it) }, validate)
}
