package com.weather.pangea.network

/**
 * A subclass of [HttpResult] signifying a successful request.
 */
data class HttpSuccess<out T>(val result: T) : HttpResult<T>()
