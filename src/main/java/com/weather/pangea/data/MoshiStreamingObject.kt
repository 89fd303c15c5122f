/*
 * Exposes a JSON object as a single-pass iterator of name and value pairs, read from a JsonReader
 * positioned at the opening brace. Construction consumes the brace, each next reads one field, and
 * skip discards the rest plus the closing brace so the enclosing reader can continue. iterator()
 * returns one shared instance, so the fields can be walked only once.
 */
package com.weather.pangea.data

import com.squareup.moshi.JsonReader

internal class MoshiStreamingObject(reader: JsonReader) : JsonStreamingObject {
    private val iterator = ObjectIterator(reader)

    override fun iterator(): Iterator<Pair<String, JsonStreamingElement>> = iterator

    override fun skip() {
        iterator.complete()
    }

    private class ObjectIterator(private val reader: JsonReader
    ) : Iterator<Pair<String, JsonStreamingElement>> {

        /** Set once the closing brace is consumed, so later calls read nothing more. */
        private var isComplete = false

        /**
         * Reaching the end consumes the closing brace, once.
         */
        override fun hasNext(): Boolean {
            if (isComplete) return false
            return tryDoSafely {
                val hasNext = reader.hasNext()
                if (!hasNext) {
                    reader.endObject()
                    isComplete = true
                }
                hasNext
            }
        }

        override fun next(): Pair<String, JsonStreamingElement> {
            return if (hasNext()) {
                tryDoSafely {
                    // The name has to be read first; nextElement then reads the value that follows
                    // it, and a nested value must be consumed before the next field.
                    reader.nextName() to nextElement(reader)
                }
            } else {
                throw NoSuchElementException("Object has no more fields")
            }
        }

        /**
         * Each remaining field needs both skipName and skipValue; after hasNext has reached the
         * end this does nothing, so endObject is not called twice.
         */
        internal fun complete() {
            if (isComplete) return
            tryDoSafely {
                while (reader.hasNext()) {
                    reader.skipName()
                    reader.skipValue()
                }
                reader.endObject()
                isComplete = true
            }
        }
    }

    /**
     * Consumes the opening brace before any field is read.
     */
    init {
        tryDoSafely { reader.beginObject() }
    }
}
