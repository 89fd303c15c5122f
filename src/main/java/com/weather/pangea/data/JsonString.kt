/*
 * Wraps a JSON string; toPrimitive returns the plain String value.
 */
package com.weather.pangea.data

@JvmInline
value class JsonString(val value: String) : JsonStreamingElement {
    override fun toPrimitive() = value
}
