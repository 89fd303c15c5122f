package com.weather.pangea.layer.feature

import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.overlay.Overlay

/** Turns a cluster of features into the overlays that draw it. */
fun interface ClusterStyler {
    /**
     * As a fun interface, this can be given as a lambda.
     */
    fun style(cluster: FeatureGroup): List<Overlay>
}
