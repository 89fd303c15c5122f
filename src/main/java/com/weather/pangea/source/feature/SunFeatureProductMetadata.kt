/*
 * Serializable product metadata holding a required pyramid list and property names, plus validity,
 * time mode and coverage that default to infinite-forward, timed and the whole world.
 */
package com.weather.pangea.source.feature

import androidx.annotation.AnyThread
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@AnyThread
@Serializable
data class SunFeatureProductMetadata(
    internal val pyramid: List<Int>,

    @Contextual
    internal val defaultValidity: Validity = Validity.INFINITE_FORWARD,

    @Contextual
    internal val timeMode: FeatureTimeMode = FeatureTimeMode.TIMED,

    internal val coverage: List<@Contextual GeoBounds> = listOf(GeoBounds.WORLD),

    internal val properties: List<String>
)
