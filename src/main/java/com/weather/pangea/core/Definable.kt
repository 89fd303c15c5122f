package com.weather.pangea.core

/**
 * Returns the given default when the value is undefined, otherwise the stored value, which may
 * itself be null.
 */
fun <T> Definable<T>.getOrDefault(default: T?): T? = if (undefined) default else value
fun <T> undefined(): Definable<T> = undefinedInstance

private val undefinedInstance = Definable<Nothing>()

/**
 * A value that may be left undefined, which differs from being defined as null.
 */
class Definable<out T>(val value: T? = null, val defined: Boolean = false) {
    val undefined: Boolean get() = !defined

    fun get(): T? = value

    fun invokeIfDefined(block: (T?) -> Unit) {
        if (defined) block(value)
    }
}
