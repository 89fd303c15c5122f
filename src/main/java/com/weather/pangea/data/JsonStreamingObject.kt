/*
 * JSON object as name-value pairs; toPrimitive builds a Map, where a later duplicate name
 * overwrites earlier ones.
 */
package com.weather.pangea.data

sealed interface JsonStreamingObject : JsonStreamingElement,
    Iterable<Pair<String, JsonStreamingElement>> {
    override fun toPrimitive(): Map<String, Any?> = this.associate {
        it.first to it.second.toPrimitive()
    }
}
