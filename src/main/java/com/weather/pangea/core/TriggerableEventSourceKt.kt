@file:JvmName("TriggerableEventSourceKt")

package com.weather.pangea.core

import kotlin.properties.ReadWriteProperty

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
