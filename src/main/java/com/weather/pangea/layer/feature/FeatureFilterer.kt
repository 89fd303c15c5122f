package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature

/** Decides which features a [FeatureLayer] shows at a whole zoom level. */
fun interface FeatureFilterer {
    /**
     * Returns true to keep the feature. The zoom is whole, such as 5.0.
     */
    fun filter(feature: Feature, zoomLevel: Double): Boolean
}
