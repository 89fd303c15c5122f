package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureGroup
import com.weather.pangea.geography.GeoBounds

/** What a [FeatureRenderer] last drew: the features and clusters, at a zoom level, in bounds. */
internal data class RenderWork(
    val features: Collection<Feature>,
    val clusters: Set<FeatureGroup>,
    val zoomLevel: Int,
    val bounds: GeoBounds
) {
    /** The zoom is left out: a change of zoom alone is handled apart from a new render. */
    fun isSameRender(features: Collection<Feature>, clusters: Set<FeatureGroup>, bounds: GeoBounds) =
        this.features == features && this.clusters == clusters && this.bounds == bounds
}
