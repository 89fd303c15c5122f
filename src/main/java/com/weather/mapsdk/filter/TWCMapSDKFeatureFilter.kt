package com.weather.mapsdk.filter

import com.weather.mapsdk.utils.NavUtils
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.layer.feature.FeatureFilterer

/**
 * Keeps the features whose centre lies within the circle.
 */
class TWCMapSDKFeatureFilter(private val geoCircle: GeoCircle) : FeatureFilterer {
    override fun filter(feature: Feature, zoomLevel: Double): Boolean {
        // Uses the bounds' centre only, so a large feature reaching into the circle is dropped
        // when its centre lies outside.
        val center = feature.bounds.center
        val origin = geoCircle.origin
        val kilometers = NavUtils.kilometersBetweenLatLng(origin.latitude, origin.longitude, center.latitude, center.longitude)
        // Kilometres to metres; a feature exactly on the edge is kept.
        return kilometers * 1000 <= geoCircle.radius.meters
    }
}
