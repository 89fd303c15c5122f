/*
 * JSON array of elements; toPrimitive converts each one recursively into a List.
 */
package com.weather.pangea.data

sealed interface JsonStreamingArray : JsonStreamingElement, Iterable<JsonStreamingElement> {
    override fun toPrimitive(): List<Any?> = map {
        it.toPrimitive()
    }
}
