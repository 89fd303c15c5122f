package com.weather.pangea.layer

import kotlinx.datetime.Instant

/**
 * Equality covers all three fields, so two failures for the same token with different retry counts
 * or request times are not equal.
 */
data class LayerFailure(

    /**
     * The token value, specified during request start
     */
    val requestToken: Any,

    /**
     * Retry counter
     */
    val retryCount: Int,
    /**
     * Last request time
     */
    val timestamp: Instant
)
