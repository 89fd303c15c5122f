package com.weather.pangea.network

import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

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

/**
 * Function that creates a network resources using a given [OkHttpClient].
 *
 * @param okHttpClient An [OkHttpClient] used as the underlying http engine.
 * @param options The [HttpClientOptions] to use.
 */
@JvmOverloads
fun createHttpClient(
        okHttpClient: OkHttpClient,
        options: HttpClientOptions = HttpClientOptions(),
        coroutineContext: CoroutineContext =
                (SupervisorJob() + Dispatchers.IO)
): HttpClient = createHttpClient(
        CoroutineScope(coroutineContext), CompletableDeferred(okHttpClient), options
)

/**
 * Function that creates a network resources using a given [Deferred][kotlinx.coroutines.Deferred]
 * [OkHttpClient] factory.
 *
 * @param coroutineScope A [CoroutineScope] used to perform async operations.
 * @param httpClient A [Deferred][kotlinx.coroutines.Deferred] factory that creates an
 *                   [OkHttpClient] used as the underlying http engine.
 * @param options The [HttpClientOptions] to use.
 */
private fun createHttpClient(
        coroutineScope: CoroutineScope,
        httpClient: Deferred<OkHttpClient>,
        options: HttpClientOptions
): HttpClient {
    // LAZY means the uncached client is built only when a no-cache request first awaits it.
    val noCacheClient = coroutineScope.async(start = CoroutineStart.LAZY) {
        val client = httpClient.await()

        // newBuilder shares the connection pool and settings, only dropping the cache; a client
        // with no cache is reused as is.
        return@async if (client.cache != null) {
            client.newBuilder().cache(null).build()
        } else client
    }

    // maxActiveDownloads and priorityEnabled come straight from options; the dispatcher runs work
    // in the same scope.
    val dispatcher = WorkDispatcher(
            coroutineScope, options.maxActiveDownloads, options.priorityEnabled
    )

    return HttpClient(OkHttpEngine(httpClient, noCacheClient), dispatcher)
}
