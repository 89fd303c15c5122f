package com.weather.pangea.network

import java.io.IOException

/**
 * Runs requests through [engine], at most a few at a time by priority, as [workDispatcher] allows.
 * Made by [createHttpClient].
 */
class HttpClient internal constructor(
    internal val engine: HttpEngine,
    internal val workDispatcher: WorkDispatcher
) {
    internal fun newRequest(url: String): HttpRequest =
        HttpRequest(HttpRequestOptions(url), workDispatcher, engine)
}

/**
 * Converts this [HttpResponse] to an [HttpResult] using [processor], disposing the response afterwards.
 */
internal suspend fun <T> HttpResponse.toHttpResult(
    processor: suspend HttpResponse.() -> HttpResult<T>
): HttpResult<T> {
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
