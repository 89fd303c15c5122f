/*
 * Singleton for JSON null; toPrimitive always yields Kotlin null for it.
 */
package com.weather.pangea.data

object JsonNull : JsonStreamingElement {
    override fun toPrimitive(): Nothing? = null
}
