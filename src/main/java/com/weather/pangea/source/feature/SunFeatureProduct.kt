package com.weather.pangea.source.feature

import androidx.annotation.AnyThread
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * De-serialized data relevant for a specific SUN Feature ID
 *
 * @param time list of timestamps available, in any [FeatureTimeMode] format
 * @param meta extra metadata if applicable
 */
@AnyThread
@Serializable
internal data class SunFeatureProduct(
    internal val time: List<@Contextual SunFeatureDataTimeProxy>,
    internal val meta: SunFeatureProductMetadata? = null,
)
