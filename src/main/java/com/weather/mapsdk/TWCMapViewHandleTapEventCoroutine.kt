/*
 * Hit-tests every map layer at a tapped point and turns what it finds into marker and feature
 * results for the tap callbacks. One coroutine on the main dispatcher loads the alert style table,
 * then visits each layer in turn. Overlay layers can yield both markers and features, feature
 * layers yield only features, and alert layers get style data merged into their properties.
 * Results build up in caller-owned collections and a flag. Only after the coroutine is joined are
 * features delivered, and only when no marker was hit.
 */
package com.weather.mapsdk

import com.weather.mapsdk.models.TWCMapSDKMarker
import com.weather.mapsdk.utils.CalloutsHelper
import com.weather.mapsdk.utils.xml.TWCMapSDKAlertStyleXMLParser
import com.weather.pangea.core.Point
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.overlay.OverlayLayer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

//region Handle Tap Event
internal suspend fun TWCMapView.handleTapEventCoroutine(
    mapSDKFeaturesSet: MutableSet<TWCMapSDKFeatureProtocol>, markerTapped: AtomicBoolean,
    tappedMarkers: MutableList<TWCMapSDKMarker>, view: TWCMapView, point: Point,
) {
    // This coroutine is joined at the end, so the function does not return or report until every
    // layer has been inspected. The caller's collections are complete only after that point.
    CoroutineScope(Dispatchers.Main).launch {
        // The alert style table is parsed once per tap from the raw resource and shared by both
        // alert branches below.
        val alertStyles =
            TWCMapSDKAlertStyleXMLParser(context).loadAlertStyles(
                R.raw.map_alert_styles
            )
        // Each layer's async block is awaited before forEach moves on, so layers are inspected one
        // at a time in list order, not in parallel. Layers that are neither overlay nor feature
        // layers match no branch and add nothing.
        mapboxViewport.layers.items.forEach { mpLayer ->
            async {
                when(val layer = mpLayer.value) {
                    is OverlayLayer -> {
                        // awaitInspect suspends until the layer reports the overlays under the
                        // point.
                        layer.awaitInspect(point).forEach { overlay ->
                            overlay.id.let { overlayId ->
                                if ((overlayId == "CustomLocationLayer" || overlayId == "LocationLayer" || validMarkerPattern.matches(overlayId))) {
                                    // Overlays from the two location layers, or with ids matching
                                    // validMarkerPattern, count as tapped markers. Such an overlay
                                    // is skipped here if it has no feature.
                                    overlay.feature?.let { feature ->
                                        val markerId: String = if (validMarkerPattern.matches(overlayId)) {
                                            // Pattern-matched ids are stripped of MARKER_PREFIX
                                            // and MARKER_POSTFIX. Location layer ids are kept as
                                            // they are.
                                            overlayId.removePrefix(MARKER_PREFIX).removeSuffix(MARKER_POSTFIX)
                                        } else {
                                            overlayId
                                        }
                                        val props = feature.properties.toMutableMap()
                                        // Both coordinates must be stored as Double properties; a
                                        // missing or differently typed value makes the cast throw.
                                        val lat: Double = props["latitude"] as Double
                                        val lon: Double = props["longitude"] as Double
                                        tappedMarkers.add(
                                            TWCMapSDKMarker(
                                                markerId, lat, lon
                                            )
                                        )
                                        // Setting this flag suppresses the feature callbacks after
                                        // the join, even though features are still collected
                                        // below.
                                        markerTapped.set(true)
                                    }
                                }
                            }
                            // This runs for every overlay with a feature, including ones just
                            // recorded as markers. So a marker overlay can also land in the
                            // feature set.
                            overlay.feature?.let { feature ->
                                when {
                                    (layer.id.contains("Alerts Layer")) -> {
                                        // Copied to a mutable map so style and id entries can be
                                        // added without changing the feature's own properties.
                                        val props = feature.properties.toMutableMap()
                                        val countryCode = getCountryCode(
                                            props["countryCode"]?.toString()
                                        )
                                        // Without a country code, the first style with matching
                                        // phenomena and significance wins; with one, the country
                                        // must match too. No match leaves alertStyle null, so none
                                        // of the style keys below are added. An absent phenomena
                                        // or significance property compares as the text "null".
                                        val alertStyle = if (countryCode == null)
                                            alertStyles.firstOrNull {
                                                it.phenomena == props["phenomena"]
                                                    .toString() && it.significance == props["significance"].toString()
                                            }
                                        else
                                            alertStyles.firstOrNull {
                                                it.phenomena == props["phenomena"]
                                                    .toString() && it.significance == props["significance"].toString() && it.countryCode == countryCode
                                            }
                                        val category = alertStyle?.category
                                        val fillColorValue = alertStyle?.fillColor
                                        category?.let { props["category"] = it.name }
                                        fillColorValue?.let {
                                            // Prefixed and upper-cased, so a stored fillColor of
                                            // ff8800 becomes #FF8800.
                                            props["fillColor"] =
                                                "#$fillColorValue".uppercase()
                                        }
                                        // Empty names are skipped so they never overwrite an
                                        // existing description.
                                        alertStyle?.nameEn?.let {
                                            if (it.isNotEmpty()) props["event_description"] = it
                                        }
                                        alertStyle?.nameEs?.let {
                                            if (it.isNotEmpty()) props["event_description_es"] = it
                                        }
                                        // Overwrites any id the feature carried with the layer id.
                                        props["id"] = layer.id
                                        var colorCode = ""
                                        // When detailKey is present its value must be a String;
                                        // when absent the color code stays empty.
                                        if (props.containsKey("detailKey")) {
                                            colorCode = props["detailKey"] as String
                                        }
                                        val featureProperties =
                                            CalloutsHelper.updateCalloutsData(context, props)
                                        // Added to the caller's set, so features equal by their
                                        // equals method collapse into one entry across layers and
                                        // overlays.
                                        mapSDKFeaturesSet.add(
                                            TWCMapSDKAlertFeature(
                                                featureProperties,
                                                colorCode
                                            )
                                        )
                                    }
                                    else -> {
                                        val props = feature.properties.toMutableMap()
                                        // Non-alert overlay features are kept only when the layer
                                        // id passes isValidType or the view classifies the
                                        // properties as local radar.
                                        if (layer.id.isValidType() || view.isLocalRadar(props)) {
                                            props["id"] = layer.id
                                            val featureProperties =
                                                CalloutsHelper.updateCalloutsData(context, props)
                                            mapSDKFeaturesSet.add(TWCMapSDKFeature(featureProperties))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    is FeatureLayer -> {
                        // Feature layers never produce markers; only features are collected here.
                        layer.awaitInspect(point).forEach {
                            val feature = it.feature
                            // This applies the same style merge as the overlay alert branch. A hit
                            // without a feature gives null props and is skipped.
                            if (layer.id.contains("Alerts Layer")) {
                                val props = feature?.properties?.toMutableMap()
                                props?.let { props ->
                                    val countryCode =
                                        getCountryCode(props["countryCode"]?.toString())
                                    val alertStyle = if (countryCode == null)
                                        alertStyles.firstOrNull {
                                            it.phenomena == props["phenomena"].toString() &&
                                                    it.significance == props["significance"].toString()
                                        }
                                    else
                                        alertStyles.firstOrNull {
                                            it.phenomena == props["phenomena"].toString() &&
                                                    it.significance == props["significance"].toString() &&
                                                    it.countryCode == countryCode
                                        }
                                    val category = alertStyle?.category
                                    val fillColorValue = alertStyle?.fillColor
                                    category?.let {
                                        props["category"] = it.name
                                    }
                                    fillColorValue?.let {
                                        props["fillColor"] =
                                            "#$fillColorValue".uppercase()
                                    }
                                    alertStyle?.nameEn?.let {
                                        if (it.isNotEmpty()) props["event_description"] = it
                                    }
                                    alertStyle?.nameEs?.let {
                                        if (it.isNotEmpty()) props["event_description_es"] = it
                                    }
                                    // As in the overlay branch, the layer id replaces the
                                    // feature's own id before the callout data is built.
                                    props["id"] = layer.id

                                    var colorCode: String = ""
                                    if (props.containsKey("detailKey")) {
                                        colorCode = props["detailKey"] as String
                                    }
                                    val featureProperties =
                                        CalloutsHelper.updateCalloutsData(context, props)
                                    mapSDKFeaturesSet.add(
                                        TWCMapSDKAlertFeature(
                                            featureProperties,
                                            colorCode
                                        )
                                    )
                                }
                            }else {
                                val props = feature?.properties?.toMutableMap()
                                props?.let { props ->
                                    if (layer.id.isValidType()) {
                                        props["id"] = layer.id
                                        if (layer.id.contains("TropicalTracks")) {
                                            val featureType = props["stormFeatureType"]
                                                .toString()
                                            // Only forecast and history positions of tropical
                                            // tracks are reported; other storm feature types on
                                            // that layer are dropped.
                                            if (featureType == "ForecastPosition" || featureType == "HistoryPosition") {
                                                val trackPointPosition = mapOf(
                                                    "latitude" to feature.bounds?.center?.latitude,
                                                    "longitude" to feature.bounds?.center?.longitude
                                                )
                                                // Stored as the map's text form, for example
                                                // {latitude=25.5, longitude=-80.1}. Either value is
                                                // null when the feature has no bounds.
                                                props["track_point_location"] = trackPointPosition.toString()
                                                val featureProperties =
                                                    CalloutsHelper.updateCalloutsData(
                                                        context,
                                                        props
                                                    )
                                                mapSDKFeaturesSet.add(TWCMapSDKFeature(featureProperties))
                                            }
                                        } else {
                                            val featureProperties =
                                                CalloutsHelper.updateCalloutsData(context, props)
                                            mapSDKFeaturesSet.add(TWCMapSDKFeature(featureProperties))
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }.await()
        }
    }.join()
    // Copied after the join, so it holds every feature from all layers. Neither the set nor
    // markerTapped is reset here, so a flag left true from an earlier tap suppresses the
    // callbacks.
    val featuresList = ArrayList(mapSDKFeaturesSet)

    // Feature taps are only reported when no marker was hit
    if (markerTapped.get().not()) {
        // The internal callback is told before the public one, and both receive the same list.
        mapTouchEventCallbackInternal?.onTap(featuresList)
        mapTouchEventCallback?.onTap(featuresList)
    }
}
//endregion
