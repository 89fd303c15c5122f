package com.weather.pangea.network

import java.io.IOException

/**
 * The outcome of an HTTP request: [HttpSuccess], [HttpFailure], [HttpIoFailure] or
 * [HttpInvalidResponse].
 */
sealed class HttpResult<out T>

/**
 * The server answered with a status outside 2xx.
 */
data class HttpFailure(val statusCode: Int, val message: String, val headers: Map<*, *>) : HttpResult<Nothing>() {

    /**
     * A 4xx status: asking again will not help.
     */
    val isClientError: Boolean get() = statusCode in 400..499

    /**
     * The argument is a prefix. For example, toException("Tile load") for 404 "Not Found" gives
     * "Tile load, status: 404 Not Found".
     */
    fun toException(message: String): Exception = IOException("$message, status: $statusCode ${this.message}")
}

/**
 * The request could not be sent or its answer could not be read.
 */
data class HttpIoFailure(val failure: IOException) : HttpResult<Nothing>()

/**
 * The answer arrived but could not be processed.
 */
data class HttpInvalidResponse(val failure: Exception) : HttpResult<Nothing>()

/**
 * Converts any throwable when executing an http request or
 * stream to an [HttpResult] failure
 */
fun Result<Any>.toHttpResult(): HttpResult<Any?> {
    // IOException becomes HttpIoFailure, other exceptions HttpInvalidResponse; Errors and other
    // non-Exception throwables are rethrown.
    return exceptionOrNull()?.let {
        // A successful result becomes HttpSuccess, even when the value it holds is null.
        when (it) {
            is IOException -> HttpIoFailure(it)
            is Exception -> HttpInvalidResponse(it)
            else -> throw it
        }
    } ?: HttpSuccess(getOrNull())
}
