package com.weather.pangea.network

/**
 * Sends requests over the network.
 */
internal interface HttpEngine {
    /**
     * Sends the request; a successful result holds the open response, which the caller disposes.
     */
    suspend fun request(settings: HttpRequestSettings): HttpResult<HttpResponse>

    /**
     * Sends the request and hands a successful response to [stream], disposing it afterwards.
     */
    suspend fun <T> stream(settings: HttpRequestSettings, stream: suspend (HttpResponse) -> T): HttpResult<T>
}
