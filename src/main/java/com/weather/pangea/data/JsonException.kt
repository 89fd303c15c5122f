package com.weather.pangea.data

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException

/** The JSON being read is malformed, or is not what was expected. */
class JsonException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Runs [block], turning the reader's errors about malformed or unexpected JSON into [JsonException]. */
internal inline fun <T> tryDoSafely(block: () -> T): T = try {
    block()
} catch (e: JsonEncodingException) {
    // The reader's exception is kept as the cause; a null message falls back to a fixed text.
    throw JsonException(e.message ?: "Malformed JSON", e)
} catch (e: JsonDataException) {
    throw JsonException(e.message ?: "Unexpected JSON", e)
}
