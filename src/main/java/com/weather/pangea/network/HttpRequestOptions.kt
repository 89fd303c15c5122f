package com.weather.pangea.network

/**
 * What to request: [headers] are sent as given, [useCache] allows the client's cache and
 * [autoUncompress] lets the client ask for and unpack a compressed body.
 */
class HttpRequestOptions(
    val url: String,
    val method: String = "GET",
    val headers: List<Pair<String, String>> = emptyList(),
    val body: ByteArray? = null,
    val useCache: Boolean = true,
    val autoUncompress: Boolean = true
)

/**
 * The settings of one request, fixed when it is made.
 */
internal class HttpRequestSettings(options: HttpRequestOptions) {
    val url: String = options.url
    val method: String = options.method
    val headers: List<Pair<String, String>> = options.headers
    /**
     * The array is not copied, so changing it after the settings are made changes what is sent.
     * The same holds for the headers list.
     */
    val body: ByteArray? = options.body
    val useCache: Boolean = options.useCache
    val autoUncompress: Boolean = options.autoUncompress
}
