package com.weather.pangea.network

import java.io.IOException

/**
 * Converts this [HttpResponse] to an [HttpResult] using [processor], disposing the response afterwards.
 */
internal suspend fun HttpResponse.toHttpResult(
    processor: suspend HttpResponse.() -> HttpResult
): HttpResult {
    // The response is disposed on every path, including the early failure return and exceptions
    // other than IOException, which propagate after disposal.
    try {
        if (!isSuccess) {
            return HttpFailure(statusCode, message, headers)
        }
        return try {
            processor(this)
        } catch (e: IOException) {
            HttpIoFailure(e)
        }
    } finally {
        dispose()
    }
}
