package com.weather.pangea.source.feature

import androidx.annotation.AnyThread
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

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

/**
 * Contextual fields in SunFeatureProduct and related types resolve through these mappings. A type
 * missing here fails at decode time.
 */
private val sunFeatureModule = SerializersModule {
    contextual(SunFeatureDataTimeProxy::class, SunFeatureTimeSerializer)
    contextual(Validity::class, SunFeatureValiditySerializer)
    contextual(FeatureTimeMode::class, SunFeatureTimeModeSerializer)
    contextual(GeoBounds::class, SunFeatureCoverageSerializer)
}

// decoder for SUN feature info, using the contextual serializers and ignoring unknown keys
val sunFeatureInfoDecoder: Json = Json {
    serializersModule = sunFeatureModule
    // Extra keys sent by the server are skipped, so new fields don't break decoding.
    ignoreUnknownKeys = true
}
