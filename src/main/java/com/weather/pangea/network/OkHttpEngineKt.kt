@file:JvmName("OkHttpEngineKt")

package com.weather.pangea.network

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

import okhttp3.OkHttpClient

import kotlin.coroutines.CoroutineContext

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
        val okHClient = httpClient.await()

        // newBuilder shares the connection pool and settings, only dropping the cache; a client
        // with no cache is reused as is.
        return@async if (okHClient.cache != null) {
            okHClient.newBuilder().cache(null).build()
        } else okHClient
    }

    // maxActiveDownloads and priorityEnabled come straight from options; the dispatcher runs work
    // in the same scope.
    val dispatcher = WorkDispatcher(
            coroutineScope, options.maxActiveDownloads, options.priorityEnabled
    )

    return HttpClient(OkHttpEngine(httpClient, noCacheClient), dispatcher)
}
