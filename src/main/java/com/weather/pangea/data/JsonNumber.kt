/*
 * Wraps a JSON number, returning the underlying Number from toPrimitive unchanged.
 */
package com.weather.pangea.data

@JvmInline
value class JsonNumber(val value: Number) : JsonStreamingElement {
    override fun toPrimitive() = value
}
