package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.data.LineFeature
import com.weather.pangea.data.MultiLineFeature
import com.weather.pangea.data.MultiPointFeature
import com.weather.pangea.data.MultiPolygonFeature
import com.weather.pangea.data.PointFeature
import com.weather.pangea.data.PolygonFeature
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.LinePath
import com.weather.pangea.overlay.MultiCircleMarker
import com.weather.pangea.overlay.MultiLinePath
import com.weather.pangea.overlay.MultiPolygonPath
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.PolygonPath

/** Draws each feature as its plain geometry: points as circles, lines as paths, polygons filled. */
object DefaultFeatureStyler : FeatureStyler {
    /**
     * Single points and multi points share this radius.
     */
    private const val RADIUS = 5.0

    /**
     * The when has no else branch, so it must cover every kind of Feature. A new kind fails to
     * compile here. The list always holds exactly one overlay.
     */
    override fun style(feature: Feature): List<Overlay> = listOf(
        when (feature) {
            is PointFeature -> CircleMarker(RADIUS, feature.geometry)
            is MultiPointFeature -> MultiCircleMarker(RADIUS, feature.geometry)
            is LineFeature -> LinePath(feature.geometry)
            is MultiLineFeature -> MultiLinePath(feature.geometry)
            is PolygonFeature -> PolygonPath(feature.geometry)
            is MultiPolygonFeature -> MultiPolygonPath(feature.geometry)
        }
    )
}
