package com.weather.pangea.core

/**
 * Returns the given default when the value is undefined, otherwise the stored value, which may
 * itself be null.
 */
fun Definable.getOrDefault(default: Any?): Any? = if (undefined) default else value
fun undefined(): Definable = undefinedInstance

private val undefinedInstance = Definable()
