package com.weather.pangea.network

import com.weather.pangea.core.DataBuffer

/**
 * Wraps one configured request; each execute call runs it on the work dispatcher at the given
 * priority.
 */
internal class HttpRequest(
    options: HttpRequestOptions,
    private val workDispatcher: WorkDispatcher,
    private val engine: HttpEngine
) {

    val settings: HttpRequestSettings = HttpRequestSettings(options)

    private suspend fun executeRequest(processor: suspend HttpResponse.() -> Any?): HttpResult {
        return when (val result = engine.request(settings)) {
            is HttpIoFailure -> result
            is HttpInvalidResponse -> result
            is HttpFailure -> result
            is HttpSuccess -> {
                try {
                    val response = result.result
                    // Exceptions from the processor other than IOException escape toHttpResult
                    // after disposal and become HttpInvalidResponse here.
                    return response.toHttpResult { HttpSuccess(processor()) }
                } catch (e: Exception) {
                    HttpInvalidResponse(e)
                }
            }
        }
    }

    suspend fun executeForString(
        priority: Priority = Priority.NORMAL,
        processor: suspend String.() -> Any?
    ): HttpResult {
        return workDispatcher.enqueue(priority) {
            // The body is read as text while the response is still open, so the processor runs
            // after disposal on the already read value.
            when (val result = executeRequest { readText() }) {
                is HttpIoFailure -> result
                is HttpInvalidResponse -> result
                is HttpFailure -> result
                is HttpSuccess -> {
                    try {
                        // Failures from the caller's processor are reported as HttpInvalidResponse
                        // rather than thrown.
                        return@enqueue HttpSuccess(processor(result.result))
                    } catch (e: Exception) {
                        HttpInvalidResponse(e)
                    }
                }
            }
        }
    }

    suspend fun executeForDataBuffer(
        priority: Priority = Priority.NORMAL,
        processor: suspend DataBuffer.() -> Any?
    ): HttpResult {
        return workDispatcher.enqueue(priority) {
            // The body is fully buffered before disposal, so the caller's processor never touches
            // the live response.
            when (val result = executeRequest { dataBuffer() }) {
                is HttpIoFailure -> result
                is HttpInvalidResponse -> result
                is HttpFailure -> result
                is HttpSuccess -> {
                    try {
                        return@enqueue HttpSuccess(processor(result.result))
                    } catch (e: Exception) {
                        HttpInvalidResponse(e)
                    }
                }
            }
        }
    }

    suspend fun executeStreaming(
        priority: Priority = Priority.NORMAL,
        processor: suspend HttpResponse.() -> Any?
    ): Any? {
        // The engine owns the response lifetime here; the result is not wrapped in an HttpResult.
        return workDispatcher.enqueue(priority) { engine.stream(settings, processor) }
    }
}
