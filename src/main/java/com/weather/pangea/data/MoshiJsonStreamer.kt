/*
 * Reads JSON lazily from a byte stream on top of Moshi's JsonReader. streamingParseJsonObject
 * wraps the input in a buffered okio source and returns a streaming object that has already
 * consumed the opening brace. nextElement then produces nested values as they are met, all sharing
 * one reader, so each nested object or array must be read or skipped before its parent reads on.
 */
package com.weather.pangea.data

import com.squareup.moshi.JsonReader
import com.weather.pangea.core.InputStream
import com.weather.pangea.core.stream
import okio.buffer
import okio.source

/**
 * Scalars are consumed at once, while objects and arrays only consume their opening bracket and
 * leave the rest to the returned iterator.
 */
internal fun nextElement(reader: JsonReader): JsonStreamingElement {
    return when (val token = reader.peek()) {
        JsonReader.Token.NULL -> {
            reader.nextNull<Any>()
            JsonNull
        }
        JsonReader.Token.BOOLEAN -> JsonBoolean(reader.nextBoolean())
        // Reading the number as text lets its digits decide between Int, Long and Double.
        JsonReader.Token.NUMBER -> JsonNumber(toNumber(reader.nextString()))
        JsonReader.Token.STRING -> JsonString(reader.nextString())
        JsonReader.Token.BEGIN_OBJECT -> MoshiStreamingObject(reader)
        JsonReader.Token.BEGIN_ARRAY -> MoshiStreamingArray(reader)
        else -> throw JsonException("Unexpected token when reading value, $token")
    }
}

private fun toNumber(value: String): Number {
    return value.toNumberOrNull() ?: throw JsonException("Unable to parse $value to a number")
}

// Whole numbers become Int when they fit, otherwise Long; anything else falls back to Double
private fun String.toNumberOrNull(): Number? {
    // For example "42" gives Int 42, "3000000000" gives a Long, and "1e5" has no dot but fails
    // toLongOrNull, so it becomes Double 100000.0.
    return if (indexOf('.') == -1) {
        toLongOrNull()?.let {
            if (it <= Int.MAX_VALUE && it >= Int.MIN_VALUE) {
                it.toInt()
            } else {
                it
            }
        } ?: toDoubleOrNull()
    } else {
        toDoubleOrNull()
    }
}

fun streamingParseJsonObject(json: InputStream): JsonStreamingObject {
    val source = json.stream.source()
    val reader = JsonReader.of(source.buffer())
    return MoshiStreamingObject(reader)
}
