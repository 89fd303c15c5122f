package com.weather.pangea.network

/**
 * A subclass of [HttpResult] signifying a successful request.
 */
data class HttpSuccess(val result: Any?) : HttpResult()
