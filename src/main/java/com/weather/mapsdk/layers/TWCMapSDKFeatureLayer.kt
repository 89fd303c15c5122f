/*
 * Builds a Pangea FeatureLayer for one feature type, backed by a SUN feature source keyed by that
 * type's product key. initStyler must run before setupLayer, because setupLayer reads the lateinit
 * mapStyler chosen for the type. setupLayer checks authentication and the SUN API key, then picks
 * the endpoint. For Lightning, it also limits features to a 100-mile circle around the enum's
 * shared geoPoint. resetLightningLocation later moves that circle on the layers already created.
 */
package com.weather.mapsdk.layers

import android.content.Context
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.filter.TWCMapSDKFeatureFilter
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.styler.TWCMapSDKDefaultStyler
import com.weather.mapsdk.styler.TWCMapSDKEarthquakeStyler
import com.weather.mapsdk.styler.TWCMapSDKLightningStyler
import com.weather.mapsdk.styler.TWCMapSDKStormCellsStyler
import com.weather.mapsdk.styler.TWCMapSDKTempPlotsStyler
import com.weather.mapsdk.styler.TWCMapSDKTropicalTracksStyler
import com.weather.mapsdk.utils.LocationHelper
import com.weather.mapsdk.utils.dataServerUrl
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.toMiles
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.feature.FeatureLayerOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions

/**
 * This layer is responsible for displaying Feature types such as Earthquakes, Storm Cells, Lightning, Tropical Tracks
 *  and Temperature Plots.
 * @property type: Used to determine the type of feature to be displayed.
 * @see TWCMapSDKFeatureLayerType
 */
class TWCMapSDKFeatureLayer(val type: TWCMapSDKFeatureLayerType): TWCMapSDKLayer() {
    /**
     * Reading this before initStyler throws UninitializedPropertyAccessException.
     */
    private lateinit var mapStyler: TWCMapSDKDefaultStyler

    internal fun initStyler(context: Context, mapboxViewport: MapboxViewport) {
        // The branches cover all six types. TestTropicalTracks reuses the tropical styler with its
        // extra flag set to true.
        mapStyler = when(type) {
            TWCMapSDKFeatureLayerType.Earthquakes -> TWCMapSDKEarthquakeStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.TemperaturePlots -> TWCMapSDKTempPlotsStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.Lightning -> TWCMapSDKLightningStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.StormCells -> TWCMapSDKStormCellsStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.TropicalTracks -> TWCMapSDKTropicalTracksStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.TestTropicalTracks -> TWCMapSDKTropicalTracksStyler(context, mapboxViewport, true)
        }
    }

    override fun setupLayer(): List<Layer> {
        // This check runs on every call, so a layer cannot be built once authentication is lost.
        if (!TWCMapSDK.isAuthenticated()) { // Check API key (authentication)
            throw TWCMapException("MapSDK is not authenticated.")
        }

        val mapOptions = TWCMapSDK.optionsHolder[TWCOptions.MapOptions] as MapOptions
        // A null key aborts the setup before any source or layer is created.
        val sunApiKey: String = mapOptions.sunApiKey
            ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")

        val sunFeatureSourceOptions = SunFeatureSourceOptions()
            .withFilter { it.take(1) }
            .withValidity(Validity.INFINITE)

        // Test tropical tracks are loaded from the QA endpoint; the data-server setting takes both
        // endpoints to its server
        val dataServerEndpoint = dataServerUrl("/v2/vector-api")
        // TestTropicalTracks always gets an explicit endpoint: the data-server one if set,
        // otherwise the fixed fallback. Other types change endpoint only when dataServerUrl is
        // non-null.
        val sunFeatureSourceOptionsWithEndpoint = if (type == TWCMapSDKFeatureLayerType.TestTropicalTracks)
            sunFeatureSourceOptions.withEndpoint(dataServerEndpoint ?: "https://qaapi.example/v2/vector-api/")
        else dataServerEndpoint?.let { sunFeatureSourceOptions.withEndpoint(it) } ?: sunFeatureSourceOptions

        // The enum's product key selects which SUN product this source requests.
        val pangeaSource = SunFeatureSource(type.productKey(),
            sunApiKey, TWCMapSDK.httpClient, sunFeatureSourceOptionsWithEndpoint)

        val layerOptions = FeatureLayerOptions()
            .withIsAnimate(false)
            .withId(getFeatureLayerId(type))
            .withFeatureStyler(mapStyler)

        // Lightning only shows features within 100 miles of its location.
        if (type == TWCMapSDKFeatureLayerType.Lightning) {
            val radiusInMiles = 100.0
            val geoCircle = GeoCircle(type.geoPoint, toMiles(radiusInMiles))
            layerOptions.withFeatureFilterer(TWCMapSDKFeatureFilter(geoCircle))
        }

        // Every type except the two tropical-track types keeps image overlap enabled.
        val featureLayer = FeatureLayer(pangeaSource, layerOptions).apply {
            // Image overlap is disabled for tropical tracks.
            this.imageOverlapEnabled = type != TWCMapSDKFeatureLayerType.TropicalTracks
                    && type != TWCMapSDKFeatureLayerType.TestTropicalTracks
        }

        // Each call appends another layer to pangeaLayers and returns only the new one.
        pangeaLayers.addAll(listOf(featureLayer))
        return listOf(featureLayer)
    }

    override fun clear() {
    }


    /**
     * [resetLightningLocation] Re-centres the 100-mile filter of the feature layers on the given location.
     * Invalid coordinates are ignored.
     */
    fun resetLightningLocation(latitude: Double, longitude: Double) {
        // Invalid coordinates return silently and leave the current filters in place.
        if (!LocationHelper.isValidLatLong(latitude, longitude)) return

        // Every FeatureLayer held here gets the new circle, whatever its type. The enum's geoPoint
        // is not updated, so a later setupLayer still uses the old centre.
        for (layer in pangeaLayers) {
            if (layer is FeatureLayer) {
                val radiusInMiles = 100.0
                // Longitude comes first, as in the enum. For example, latitude 40 and longitude
                // -75 become GeoPoint(-75, 40).
                val geoCircle = GeoCircle(
                    GeoPoint(longitude, latitude),
                    toMiles(radiusInMiles)
                )
                layer.featureFilterer = TWCMapSDKFeatureFilter(geoCircle)
            }
        }
    }

    companion object {
        /**
         * For example, Lightning yields "feature_403_Lightning".
         */
        internal fun getFeatureLayerId(layerType: TWCMapSDKFeatureLayerType): String {
            return "feature_" + layerType.productKey() + "_" + layerType.name
        }
    }
}
