package com.weather.pangea.network

/**
 * At most [maxActiveDownloads] requests run at once; with [priorityEnabled] the waiting ones run
 * by [Priority], otherwise in the order they came.
 */
class HttpClientOptions(
    val maxActiveDownloads: Int = 6,
    val priorityEnabled: Boolean = true
)

/**
 * Declared highest first, so HIGH has ordinal 0.
 */
enum class Priority {
    HIGH, NORMAL, LOW
}
