package com.weather.pangea.data

/**
 * A cluster of items, as the feature pipeline names it: the clusters a [FeatureClusterer] makes
 * are [FeatureGroup]s.
 */
typealias Cluster<T> = FeatureGroup
