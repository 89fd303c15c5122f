@file:JvmName("TriggerableEventSourceKt")

package com.weather.pangea.core

import kotlin.properties.ReadWriteProperty

fun createEventSource(onActivate: (TriggerableEventSource) -> EmptyDisposable = { EmptyDisposable }): TriggerableEventSource {
    return TriggerableEventSource(onActivate)
}

/**
 * Non-null variant; both helpers build the same delegate with an identity mapping.
 */
fun <T : Any> event(source: TriggerableEventSource, value: T, validate: (T) -> Unit = {}): ReadWriteProperty<Any?, T> {
    return SourcePropertyDelegate(source, value, { it }, validate)
}

fun <T> optionalEvent(source: TriggerableEventSource, value: T, validate: (T) -> Unit = {}): ReadWriteProperty<Any?, T> {
    return SourcePropertyDelegate(source, value, { it }, validate)
}
