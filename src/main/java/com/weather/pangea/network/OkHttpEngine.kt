package com.weather.pangea.network

import java.io.IOException

import kotlinx.coroutines.Deferred

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * An [HttpEngine] implementation that uses OkHttp3 to interact with the network.
 */
internal class OkHttpEngine(
        private val httpClient: Deferred<OkHttpClient>,
        private val noCacheClient: Deferred<OkHttpClient>
) : HttpEngine {
    override suspend fun request(settings: HttpRequestSettings): HttpResult<HttpResponse> {
        return try {
            // useCache picks the shared client; otherwise the lazily built copy without a cache is
            // awaited, which starts it on first use.
            val client = (if (settings.useCache) httpClient else noCacheClient).await()
            val call = client.newCall(settings.toRequest())
            val response = call.execute()
            HttpSuccess(OkHttpResponse(response))
        } catch (e: IOException) {
            HttpIoFailure(e)
        }
    }

    private fun HttpRequestSettings.toRequest(): Request {
        val reqBuilder = Request.Builder().url(url)

        headers.forEach {
            reqBuilder.header(it.first, it.second)
        }

        // Setting Accept-Encoding ourselves makes OkHttp skip transparent decompression, so the
        // body arrives still gzip-encoded.
        if (!autoUncompress) {
            reqBuilder.header("Accept-Encoding", "gzip")
        }

        val body = this.body.let {
            if (it != null) {
                @Suppress("EXPERIMENTAL_API_USAGE")
                it.toRequestBody()
            } else null
        }

        // A null body is passed for methods like GET; OkHttp rejects a null body for methods that
        // require one.
        reqBuilder.method(method, body)

        return reqBuilder.build()
    }

    override suspend fun <T> stream(settings: HttpRequestSettings,
                                    stream: suspend (HttpResponse) -> T): HttpResult<T> {
        // Failures are returned unchanged, so the stream callback runs only after a successful
        // request.
        return when (val result = request(settings)) {
            is HttpIoFailure, is HttpInvalidResponse, is HttpFailure -> result
            is HttpSuccess -> try {
                val response = result.result
                response.toHttpResult { HttpSuccess(stream(response)) }
            } catch (e: Exception) {
                HttpInvalidResponse(e)
            }
        }
    }
}
