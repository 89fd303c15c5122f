package com.weather.pangea.core

import java.nio.ByteBuffer
import java.util.Locale

typealias InputStream = java.io.InputStream

/** The platform stream behind an [InputStream]. */
val InputStream.stream: java.io.InputStream get() = this

/** A block of bytes read from a response. */
typealias DataBuffer = ByteBuffer

/**
 * The buffer is backed by the array, so changes to the array show in it.
 */
fun ByteArray.toDataBuffer(): DataBuffer = ByteBuffer.wrap(this)

/** Thrown when data cannot be decoded into the expected form. */
class DecodingException(message: String) : Exception(message)

fun localeFor(language: String, country: String): Locale = Locale(language, country)
