package com.weather.pangea.source.feature

import com.weather.pangea.data.DataTile
import com.weather.pangea.source.FetchProgress
import kotlinx.datetime.Instant

/**
 * By default requests dedupe, do not blend or preload, and take the current time when time is
 * null.
 */
data class FeatureFetchOptions(
    val dedupe: Boolean = true,
    val blend: Boolean = false,
    val preload: Boolean = false,
    val token: Any? = null,
    val time: Instant? = null,
    val tileProvider: ((DataTile, Boolean, Boolean, Any?, (FetchProgress) -> Unit, () -> Unit) -> FetchProgress)? = null
)
