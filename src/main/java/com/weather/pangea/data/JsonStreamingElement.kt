/*
 * Common JSON element type; skip does nothing unless overridden, and toPrimitive yields plain
 * values.
 */
package com.weather.pangea.data

sealed interface JsonStreamingElement {
    fun skip() {}

    fun toPrimitive(): Any?
}
