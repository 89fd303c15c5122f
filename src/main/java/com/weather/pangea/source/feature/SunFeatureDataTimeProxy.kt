package com.weather.pangea.source.feature

import com.weather.pangea.data.DataTime
import com.weather.pangea.data.Validity

/**
 * A time decoded from the feature API, kept with its raw [timeString] token, from which a
 * [DataTime] is built once the product's validity is known.
 */
interface SunFeatureDataTimeProxy {
    val timeString: String
    /**
     * The raw token alone lacks the product's validity, so the DataTime can only be built once
     * that validity is passed in.
     */
    fun build(validity: Validity): DataTime
}
