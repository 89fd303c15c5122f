/*
 * Exposes a JSON array as a single-pass iterator over its elements, read from a JsonReader
 * positioned at the array's opening bracket. Construction consumes that bracket, each next reads
 * one element, and skip discards the rest plus the closing bracket so the enclosing reader can
 * continue. iterator() hands back the same instance every time, so the array can be walked only
 * once.
 */
package com.weather.pangea.data

import com.squareup.moshi.JsonReader

internal class MoshiStreamingArray(reader: JsonReader) : JsonStreamingArray {
    private val iterator = ArrayIterator(reader)

    override fun iterator(): Iterator<JsonStreamingElement> = iterator

    override fun skip() {
        iterator.complete()
    }

    private class ArrayIterator(private val reader: JsonReader) : Iterator<JsonStreamingElement> {

        /** Set once the closing bracket is consumed, so later calls read nothing more. */
        private var isComplete = false

        /**
         * Reaching the end also consumes the closing bracket, once.
         */
        override fun hasNext(): Boolean {
            if (isComplete) return false
            return tryDoSafely {
                val hasNext = reader.hasNext()
                if (!hasNext) {
                    reader.endArray()
                    isComplete = true
                }
                hasNext
            }
        }

        /**
         * An object or array returned here shares the reader, so it must be fully iterated or
         * skipped before next is called again.
         */
        override fun next(): JsonStreamingElement {
            return if (hasNext()) {
                tryDoSafely {
                    nextElement(reader)
                }
            } else {
                throw NoSuchElementException("Array has no more elements")
            }
        }

        /**
         * Skips the remaining elements and the closing bracket; after hasNext has reached the end
         * it does nothing, so endArray is never called twice.
         */
        internal fun complete() {
            if (isComplete) return
            tryDoSafely {
                while (reader.hasNext()) {
                    reader.skipValue()
                }
                reader.endArray()
                isComplete = true
            }
        }

    }

    /**
     * Consumes the opening bracket before any element is read; constructing the iterator above
     * reads nothing.
     */
    init {
        tryDoSafely { reader.beginArray() }
    }
}
