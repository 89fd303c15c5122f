/*
 * Serves a ByteBuffer's remaining bytes as a stream, and each read advances the buffer's position.
 */
package com.weather.pangea.data

import java.io.InputStream
import java.nio.ByteBuffer

/** An [InputStream] that provides data from a [ByteBuffer] */
class ByteBufferInputStream(private var buf: ByteBuffer) : InputStream() {
    /**
     * toUByte maps a stored byte of -1 to 255, so -1 is returned only when the buffer is empty.
     */
    override fun read(): Int = if (!buf.hasRemaining()) -1 else buf.get().toUByte().toInt()

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (!buf.hasRemaining()) return -1
        val count = length.coerceAtMost(buf.remaining())
        buf.get(bytes, offset, count)
        return count
    }
}
