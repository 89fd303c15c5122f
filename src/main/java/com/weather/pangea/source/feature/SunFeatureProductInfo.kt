package com.weather.pangea.source.feature

import androidx.annotation.AnyThread
import kotlinx.serialization.Serializable

/**
 * De-serialized SUN feature product info
 */
@AnyThread
@Serializable
internal data class SunFeatureProductInfo(
    internal val featuresUrl: String,
    internal val detailsUrl: String,
    internal val subdomains: List<String>,
    internal val products: Map<String, SunFeatureProduct>,
)
