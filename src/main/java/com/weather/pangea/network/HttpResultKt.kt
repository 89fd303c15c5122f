@file:JvmName("HttpResultKt")

package com.weather.pangea.network

import java.io.IOException

/**
 * Converts any throwable when executing an http request or
 * stream to an [HttpResult] failure
 */
fun Result<Any>.toHttpResult(): HttpResult<Any?> {
    // IOException becomes HttpIoFailure, other exceptions HttpInvalidResponse; Errors and other
    // non-Exception throwables are rethrown.
    return exceptionOrNull()?.let {
        when (it) {
            is IOException -> HttpIoFailure(it)
            is Exception -> HttpInvalidResponse(it)
            else -> throw it
        }
    } ?: HttpSuccess(getOrNull())
}
