package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.overlay.Overlay

/** Turns a feature into the overlays that draw it. */
fun interface FeatureStyler {
    /**
     * The overlays returned for one feature are kept together as one OverlayGroup.
     */
    fun style(feature: Feature): List<Overlay>
}
