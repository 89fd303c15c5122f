package com.weather.pangea.source.feature.internal

import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.Validity
import kotlinx.datetime.Instant

/** Filters out Features with invalid Time. */
internal fun Sequence<Feature>.validateFeatures(
        time: Instant?,
        validity: Validity?
) = when (time) {
    // Without a time to check against, every feature passes unchanged.
    null -> this
    else ->  when (validity) {
        // Features with no time are kept, since the null-safe call never yields false for them.
        null -> filterNot { feature ->
            feature.time?.validate(time) == false
        }
        else -> filterNot { feature ->
            (feature.time as? DataTimeInstant)
                    ?.let { timeInstant -> DataTimeInstant(timeInstant.instant, validity) }
                    ?.validate(time) == false
        }
    }
}

/**
 * If the existing [allFeatures] map contains the feature but it has lower LOD we update it, otherwise, we add it.
 */
internal fun add(
        allFeatures: MutableMap<Pair<Any?, Any?>, Feature>,
        feature: Feature
) {
    // The id and time together form the key, so the same feature at two different times is kept as
    // two entries.
    val key = feature.id to feature.time
    when {
        allFeatures.contains(key) -> {
            val current = allFeatures.getValue(key)
            // Only a strictly higher level of detail replaces the stored feature, so on a tie the
            // first one added stays.
            if (feature.levelOfDetail > current.levelOfDetail) allFeatures[key] = feature
        }
        else -> allFeatures[key] = feature
    }
}
