// Stand-in for the Mapbox Maps SDK (it draws nothing): reading style values back.
package com.mapbox.maps.extension.style.utils

import com.mapbox.bindgen.Value
import com.mapbox.maps.StylePropertyValue

inline fun <reified T> Value.unwrapToTyped(): T = contents as T

fun <T> Value.unwrapToTyped(type: Class<T>): T = type.cast(contents)

inline fun <reified T> StylePropertyValue.unwrap(): T = value.contents as T
