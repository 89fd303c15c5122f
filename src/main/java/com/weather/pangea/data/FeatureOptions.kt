package com.weather.pangea.data

import kotlinx.datetime.Instant

/**
 * What a feature takes besides its geometry and properties; a null [id] makes the feature generate
 * one.
 */
class FeatureOptions {
    var id: String? = null
    var expires: Instant? = null
    var time: DataTime? = null
    /**
     * weight and levelOfDetail start at 0.0 unless they are assigned.
     */
    var weight: Double = 0.0
    var levelOfDetail: Double = 0.0
}
