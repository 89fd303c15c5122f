// Stand-in for the Mapbox Maps SDK (it draws nothing): property transitions and style values.
package com.mapbox.maps.extension.style.types

import com.mapbox.bindgen.Value

class StyleTransition private constructor(private val duration: Long?, private val delay: Long?) {
    internal fun toValue() = Value(listOfNotNull(duration?.let { "duration" to Value(it) }, delay?.let { "delay" to Value(it) }).toMap())

    class Builder {
        private var duration: Long? = null
        private var delay: Long? = null
        fun duration(duration: Long) = apply { this.duration = duration }
        fun delay(delay: Long) = apply { this.delay = delay }
        fun build() = StyleTransition(duration, delay)
    }
}

fun transitionOptions(block: StyleTransition.Builder.() -> Unit) = StyleTransition.Builder().apply(block).build()

/** The style value of a setter's argument; enums become their style-spec strings. */
internal fun styleValue(value: Any?): Value = when (value) {
    is Value -> value
    is StyleTransition -> value.toValue()
    is Enum<*> -> Value(value.name.lowercase().replace('_', '-'))
    is List<*> -> Value(value.map(::styleValue))
    else -> Value(value)
}
