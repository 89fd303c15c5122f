package com.weather.pangea.network

import com.weather.pangea.core.DataBuffer
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.toDataBuffer

/**
 * Represents the response from an HTTP transaction.
 */
internal interface HttpResponse : Disposable {

    /**
     * The message from the http response. (e.g. OK)
     */
    val message: String

    /**
     * The response status code.
     */
    val statusCode: Int

    /**
     * The response headers
     */
    val headers: Map<*, *>

    /**
     * Computes whether or not the transaction is successful based on the HTTP spec
     * (2xx)
     */
    val isSuccess: Boolean get() = statusCode in SUCCESS_RANGE

    /**
     * Reads all available bytes
     */
    suspend fun readBytes(): ByteArray

    /**
     * Reads all available bytes as text
     */
    suspend fun readText(): String

    /**
     * Reads all available bytes as a [DataBuffer]
     */
    suspend fun dataBuffer(): DataBuffer = readBytes().toDataBuffer()

    companion object {
        // The end is exclusive, so 299 counts as success and 300 does not.
        internal val SUCCESS_RANGE = 200 until 300
    }
}
