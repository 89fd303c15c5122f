/*
 * Shows alerts for chosen alert types using one SUN feature source (product "648") and one
 * FeatureLayer. The constructor builds the source, and fails if the SDK is unauthenticated or has
 * no SUN API key. It then builds the layer. Each addAlertType call reruns setupLayer, which
 * reloads the alert styles, keeps those whose category was chosen, and hands them to the shared
 * styler. Once the layer exists, it is restyled in place rather than replaced.
 */
package com.weather.mapsdk.layers

import android.content.Context
import com.weather.mapsdk.R
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.styler.TWCMapSDKAlertsStyler
import com.weather.mapsdk.utils.dataServerUrl
import com.weather.mapsdk.utils.xml.AlertStyle
import com.weather.mapsdk.utils.xml.TWCMapSDKAlertStyleXMLParser
import com.weather.pangea.data.Validity
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.feature.FeatureLayerOptions
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions
import java.util.UUID

/**
 * The Alert Layer
 * Displays alerts in effect for the selected alert types.
 */
class TWCMapSDKAlertLayer(private val context: Context): TWCMapSDKLayer() {
    private var types = mutableSetOf<TWCMapSDKAlertLayerType>()

    /**
     * A random prefix gives each instance its own layer id, so two alert layers do not collide.
     */
    private val uuid: String = UUID.randomUUID().toString() + "_Alerts Layer"
    private val styler = TWCMapSDKAlertsStyler()
    private lateinit var pangeaSource: SunFeatureSource

    init { // Initialize Alert Layer
        // The source must be built first, because setupLayer returns early when pangeaSources has
        // no SunFeatureSource.
        setupSource()
        setupLayer()
    }

    private fun setupSource() {
        if (!TWCMapSDK.isAuthenticated()) { // Check API key (authentication)
            throw TWCMapException("MapSDK is not authenticated.")
        } else {
            // A missing or different value in optionsHolder makes this cast throw.
            val options = TWCMapSDK.optionsHolder[TWCOptions.MapOptions] as MapOptions
            val sunApiKey = options.sunApiKey

            if (sunApiKey == null) {
                throw TWCMapException("Missing required SUN API KEY to add or remove layers.")
            } else {
                // Each list the filter receives is cut to its first item.
                val sunFeatureSourceOptions = SunFeatureSourceOptions()
                    .withFilter { it.take(1) }
                    .withValidity(Validity.INFINITE)
                // The endpoint is overridden only when dataServerUrl returns non-null. Otherwise
                // the source keeps its own default.
                dataServerUrl("/v2/vector-api")?.let { sunFeatureSourceOptions.withEndpoint(it) }

                pangeaSource = SunFeatureSource("648", sunApiKey,
                    TWCMapSDK.httpClient, sunFeatureSourceOptions)
                pangeaSources.add(pangeaSource)
            }
        }
    }

    override fun setupLayer(): List<Layer> {
        // Without a SunFeatureSource, the current layers are returned untouched and no styling
        // happens.
        val source = pangeaSources.firstOrNull() as? SunFeatureSource ?: return pangeaLayers
        pangeaSource = source

        setupAlertLayerOptions()

        val layer = pangeaLayers.firstOrNull() as? FeatureLayer
        if (layer != null) { // If layer already exists, restyle it
            // Restyling applies the styles just passed to the shared styler, and it avoids adding
            // a second layer.
            layer.restyle()
        } else {
            val layerOptions = FeatureLayerOptions()
                .withIsAnimate(false)
                .withId(uuid)
                .withFeatureStyler(styler)
            pangeaLayers.add(FeatureLayer(pangeaSource, layerOptions))
        }
        return pangeaLayers
    }

    /*
     * Adds an alert type to display and refreshes the layer.
     */
    fun addAlertType(type: TWCMapSDKAlertLayerType) {
        // The set ignores a duplicate type, but the layer is still re-set-up and restyled.
        types.add(type)
        setupLayer()
    }

    private fun setupAlertLayerOptions() {
        // The XML resource is parsed again on every call. Styles are sorted so the highest
        // priority comes first.
        val styles = TWCMapSDKAlertStyleXMLParser(context).loadAlertStyles(R.raw.map_alert_styles)
            .sortedByDescending { it.priority }

        val stylesWithCategory: MutableList<AlertStyle> = ArrayList()
        for(style in styles) {
            // Styles for unselected categories are dropped. With no types chosen, the styler
            // receives an empty list.
            if (style.category in types) stylesWithCategory.add(style)
        }

        styler.updateStyles(stylesWithCategory)
    }


    override fun clear() {
    }

    companion object
}
