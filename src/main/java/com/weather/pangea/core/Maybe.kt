/*
 * Wraps a nullable value; equality compares the wrapped value.
 */
package com.weather.pangea.core

data class Maybe<out T>(val value: T?)
