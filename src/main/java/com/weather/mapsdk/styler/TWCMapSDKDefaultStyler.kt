package com.weather.mapsdk.styler

import com.weather.pangea.data.Feature
import com.weather.pangea.layer.feature.FeatureStyler
import com.weather.pangea.overlay.Overlay

/**
 * Base of the SDK's feature stylers: the overlays that draw one feature.
 */
abstract class TWCMapSDKDefaultStyler : FeatureStyler {
    /**
     * One feature may give several overlays, or an empty list.
     */
    abstract override fun style(feature: Feature): List<Overlay>
}
