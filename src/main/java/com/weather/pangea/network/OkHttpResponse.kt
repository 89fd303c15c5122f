package com.weather.pangea.network

import okhttp3.Response

/**
 * Implementation of [HttpResponse] that wraps an okhttp response object.
 *
 * @param okResponse Given okhttp response
 */
class OkHttpResponse(val okResponse: Response) : HttpResponse {
    /**
     * Set only by dispose, so callers can tell the response has been closed.
     */
    override var isDisposed: Boolean = false
        private set
    override val statusCode: Int
        get() = okResponse.code
    override val message: String
        get() = okResponse.message
    override val headers: Map<String, List<String>>
        get() = okResponse.headers.toMultimap()

    /**
     * body!! throws if OkHttp gave no body; string() consumes the body, so only one read succeeds.
     */
    override suspend fun readText() = okResponse.body!!.string()

    override suspend fun readBytes() = okResponse.body!!.bytes()

    override fun dispose() {
        isDisposed = true
        // Closing releases the connection; call this even if the body was never read.
        okResponse.close()
    }
}
