// Stand-in for the Mapbox Maps SDK (it draws nothing): the bindgen value and result types.
package com.mapbox.bindgen

/** A style value: a String, Boolean, Double, Long, a List of Values or a Map of Values. */
open class Value(val contents: Any?) {
    override fun equals(other: Any?) = other is Value && other.contents == contents
    override fun hashCode() = contents.hashCode()
    override fun toString() = contents.toString()

    /**
     * The SDK's Value also has valueOf for numbers, lists and maps; only these two exist here.
     */
    companion object {
        @JvmStatic fun valueOf(value: String) = Value(value)
        @JvmStatic fun valueOf(value: Boolean) = Value(value)
    }
}

/** Either an error or a value. */
class Expected<E, V>(val error: E?, val value: V?) {
    val isError: Boolean get() = error != null
}

object None
