package com.weather.pangea.layer.feature

import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.TextMarker

/** Draws a cluster as a circle at its origin, labelled with the number of its features. */
object DefaultClusterStyler : ClusterStyler {
    /**
     * This is larger than the radius of 5 for single points, so clusters stand out.
     */
    private const val RADIUS = 12.0

    /**
     * A cluster of seven features is labelled "7".
     */
    override fun style(cluster: FeatureGroup): List<Overlay> = listOf(
        CircleMarker(RADIUS, cluster.origin),
        TextMarker(cluster.length.toString(), cluster.origin)
    )
}
