/*
 * Queues a single request on the dispatcher at a chosen priority and turns the engine's result
 * into an HttpResult. The buffered paths go through executeRequest, which reads the whole body
 * inside toHttpResult, so the response is disposed before the caller's processor sees the text or
 * buffer. The streaming path hands the live response to the engine instead. Failures pass through
 * unchanged, and exceptions from reading or processing become HttpInvalidResponse.
 */
package com.weather.pangea.network

import com.weather.pangea.core.DataBuffer

internal class HttpRequest(
    options: HttpRequestOptions,
    private val workDispatcher: WorkDispatcher,
    private val engine: HttpEngine
) {

    /**
     * Built once from the options, so every execute call on this request sends the same settings.
     */
    val settings: HttpRequestSettings = HttpRequestSettings(options)

    private suspend fun <T> executeRequest(processor: suspend HttpResponse.() -> T): HttpResult<T> {
        return when (val result = engine.request(settings)) {
            is HttpIoFailure -> result
            is HttpInvalidResponse -> result
            is HttpFailure -> result
            is HttpSuccess -> {
                try {
                    val response = result.result
                    // A non-2xx status yields HttpFailure without reading the body; an IOException
                    // while reading becomes HttpIoFailure; any other exception leaves toHttpResult
                    // after disposal and is caught below.
                    return response.toHttpResult { HttpSuccess(processor()) }
                } catch (e: Exception) {
                    HttpInvalidResponse(e)
                }
            }
        }
    }

    suspend fun <T> executeForString(
        priority: Priority = Priority.NORMAL,
        processor: suspend (String) -> T
    ): HttpResult<T> {
        // The fetch, the body read and the caller's processor all run inside the enqueued block at
        // the given priority.
        return workDispatcher.enqueue(priority) {
            when (val result = executeRequest { readText() }) {
                is HttpIoFailure -> result
                is HttpInvalidResponse -> result
                is HttpFailure -> result
                is HttpSuccess -> {
                    // The text is fully read and the response already disposed here; exceptions
                    // from the processor become HttpInvalidResponse instead of propagating.
                    try {
                        return@enqueue HttpSuccess(processor(result.result))
                    } catch (e: Exception) {
                        HttpInvalidResponse(e)
                    }
                }
            }
        }
    }

    suspend fun <T> executeForDataBuffer(
        priority: Priority = Priority.NORMAL,
        processor: suspend (DataBuffer) -> T
    ): HttpResult<T> {
        return workDispatcher.enqueue(priority) {
            when (val result = executeRequest { dataBuffer() }) {
                is HttpIoFailure -> result
                is HttpInvalidResponse -> result
                is HttpFailure -> result
                is HttpSuccess -> {
                    // Same handling as the string path, but over the whole body as a DataBuffer.
                    try {
                        return@enqueue HttpSuccess(processor(result.result))
                    } catch (e: Exception) {
                        HttpInvalidResponse(e)
                    }
                }
            }
        }
    }

    suspend fun <T> executeStreaming(
        priority: Priority = Priority.NORMAL,
        processor: suspend (HttpResponse) -> T
    ): HttpResult<T> {
        // The engine owns the response lifetime here, disposing it after the processor.
        return workDispatcher.enqueue(priority) { engine.stream(settings, processor) }
    }
}
