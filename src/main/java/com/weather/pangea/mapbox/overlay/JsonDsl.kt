package com.weather.pangea.mapbox.overlay

/**
 * Writes a JSON object into [resultBuilder], starting with its opening brace. Every value written
 * is followed by a comma; closing an array or object drops the last one, and [create] closes the
 * object.
 */
internal class JsonObjectDsl {
    /**
     * The builder already holds the opening brace, so create only has to close it.
     */
    val resultBuilder: StringBuilder = StringBuilder().append('{')

    /** Writes array items into the same builder. */
    val arrayDsl = JsonArrayDsl(resultBuilder)

    /** Writes `"name":`, ready for the value. */
    fun appendFieldName(name: String): StringBuilder = resultBuilder.appendQuoted(name).append(':')

    /** A null value leaves the field out. */
    fun with(name: String, value: String?) {
        // A null value writes neither the field nor a comma.
        if (value != null) appendFieldName(name).appendQuoted(value).append(',')
    }

    fun with(name: String, value: Double) {
        appendFieldName(name).appendNumber(value).append(',')
    }

    fun with(name: String, value: Int) {
        appendFieldName(name).append(value).append(',')
    }

    fun with(name: String, value: Boolean) {
        appendFieldName(name).append(value).append(',')
    }

    /** Lets [writer] write the value. */
    fun with(name: String, writer: (StringBuilder) -> Unit) {
        // The writer must append a complete JSON value. The comma after it is added here.
        writer(appendFieldName(name))
        resultBuilder.append(',')
    }

    /** Writes a text that may hold quotes, backslashes or control characters. */
    fun withEscaped(name: String, value: String) {
        appendFieldName(name).append('"')
        value.forEach { char ->
            when {
                char == '"' || char == '\\' -> resultBuilder.append('\\').append(char)
                char < ' ' -> resultBuilder.append(String.format("\\u%04x", char.code))
                else -> resultBuilder.append(char)
            }
        }
        resultBuilder.append("\",")
    }

    /**
     * Each call appends another closing brace, so call it once.
     */
    fun create(): String = resultBuilder.appendEndObject().toString()
}

/** Writes the items of a JSON array into [resultBuilder], each followed by a comma. */
internal class JsonArrayDsl(val resultBuilder: StringBuilder) {
    fun append(value: Double) {
        resultBuilder.appendNumber(value).append(',')
    }

    fun append(value: String) {
        resultBuilder.appendQuoted(value).append(',')
    }

    /** Writes [value] as it is, as JSON already written. */
    fun appendLiteral(value: CharSequence) {
        resultBuilder.append(value).append(',')
    }
}

internal fun StringBuilder.appendStartArray(): StringBuilder = append('[')

/**
 * Drops the comma left by the last item. For example, "[1.0,2.0," becomes "[1.0,2.0]" and an empty
 * "[" becomes "[]".
 */
internal fun StringBuilder.appendEndArray(): StringBuilder = dropTrailingComma().append(']')

internal fun StringBuilder.appendStartObject(): StringBuilder = append('{')

internal fun StringBuilder.appendEndObject(): StringBuilder = dropTrailingComma().append('}')

private fun StringBuilder.dropTrailingComma() = apply {
    // Removes at most one comma. An empty builder is left unchanged.
    if (isNotEmpty() && last() == ',') setLength(length - 1)
}

private fun StringBuilder.appendQuoted(value: String) = append('"').append(value).append('"')

/** JSON has no NaN or infinity; those are written as 0. */
private fun StringBuilder.appendNumber(value: Double) = append(if (value.isFinite()) value else 0.0)
