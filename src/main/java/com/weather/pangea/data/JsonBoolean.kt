/*
 * Wraps a JSON boolean; toPrimitive returns the plain Boolean value.
 */
package com.weather.pangea.data

@JvmInline
value class JsonBoolean(val value: Boolean) : JsonStreamingElement {
    override fun toPrimitive() = value
}
