/*
 * Turns tropical storm track features into map overlays whose colors depend on the current
 * basemap. Point features become image markers chosen by storm type code, hurricane category and
 * whether the point is a current or forecast position or a past one. The marker's bitmap is
 * registered with the viewport under a name, and the marker then refers to it by that name. Line
 * and polygon features, single or multi, become track paths and filled cones, built from mutable
 * color fields. Those fields are set at construction and again on every basemap change, after
 * which the tropical tracks feature layer is looked up by id and restyled so its overlays are
 * rebuilt with the new colors.
 */
package com.weather.mapsdk.styler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.weather.mapsdk.R
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.utils.transformVectorToBitmap
import com.weather.pangea.data.Feature
import com.weather.pangea.data.LineFeature
import com.weather.pangea.data.MultiLineFeature
import com.weather.pangea.data.MultiPolygonFeature
import com.weather.pangea.data.PointFeature
import com.weather.pangea.data.PolygonFeature
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.LinePath
import com.weather.pangea.overlay.MultiLinePath
import com.weather.pangea.overlay.MultiPolygonPath
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.overlay.PolygonPath
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.FillStyleOptions
import com.weather.pangea.visual.add
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import com.weather.pangea.visual.LineStyle
import com.weather.pangea.visual.LineStyleOptions
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.StrokeStyleOptions

/**
 * Styles features for one viewport. loadTestTropicalTrack only decides which layer is restyled on
 * basemap changes: TestTropicalTracks when true, TropicalTracks otherwise.
 */
class TWCMapSDKTropicalTracksStyler(
        private val context: Context,
        private val mapboxViewport: MapboxViewport,
        private val loadTestTropicalTrack: Boolean = false
) : TWCMapSDKDefaultStyler() {

    /**
     * Each marker bitmap is converted from its vector drawable on first use and then reused for
     * every feature of that kind, so icons that are never drawn are never converted.
     */
    private val tropicalDepression by lazy { context.transformVectorToBitmap(R.drawable.map_trop_depression) }
    private val tropicalHurricaneCat0 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane) }
    private val tropicalHurricaneCat1 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane1) }
    private val tropicalHurricaneCat2 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane2) }
    private val tropicalHurricaneCat3 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane3) }
    private val tropicalHurricaneCat4 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane4) }
    private val tropicalHurricaneCat5 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane5) }
    private val tropical by lazy { context.transformVectorToBitmap(R.drawable.map_trop_tropical) }
    /**
     * The Past icons mirror the set above. They are picked for points whose stormFeatureType is
     * neither CurrentPosition nor ForecastPosition, and that includes a missing value.
     */
    private val tropicalDepressionPast by lazy { context.transformVectorToBitmap(R.drawable.map_trop_depression_past) }
    private val tropicalHurricanePastCat0 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane_past) }
    private val tropicalHurricanePastCat1 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane_past1) }
    private val tropicalHurricanePastCat2 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane_past2) }
    private val tropicalHurricanePastCat3 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane_past3) }
    private val tropicalHurricanePastCat4 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane_past4) }
    private val tropicalHurricanePastCat5 by lazy { context.transformVectorToBitmap(R.drawable.map_trop_hurricane_past5) }
    private val tropicalPast by lazy { context.transformVectorToBitmap(R.drawable.map_trop_tropical_past) }

    // Base common styling variables
    private val coneStrokeWidth = 1.0
    private val lineStrokeOpacity = 1.0
    private val lineStrokeWidth = 1.0

    // Colors and opacities for light and dark base maps
    private val coneFillColorLightBaseMap = Color.parseColor("#1b1f1a")
    /**
     * Cone opacities are fractions from 0 to 1. The light basemap gets a dark cone at 0.3 fill,
     * and the dark basemap a pale cone at 0.5 fill with a fully opaque outline.
     */
    private val coneFillOpacityLightBaseMap = 0.3
    private val coneStrokeColorLightBaseMap = Color.parseColor("#1b1f1a")
    private val coneStrokeOpacityLightBaseMap = 0.7
    private val coneFillColorDarkBaseMap = Color.parseColor("#e4ffe0")
    private val coneFillOpacityDarkBaseMap = 0.5
    private val coneStrokeColorDarkBaseMap = Color.parseColor("#e4ffe0")
    private val coneStrokeOpacityDarkBaseMap = 1.0
    private val lineForecastColorLightBaseMap = Color.parseColor("#546052")
    private val lineForecastColorDarkBaseMap = Color.parseColor("#e4ffe0")
    private val lineObservedColorLightBaseMap = Color.parseColor("#80947d")
    /**
     * The observed track color is the same on both basemaps, so a basemap switch changes only the
     * forecast line color.
     */
    private val lineObservedColorDarkBaseMap = Color.parseColor("#80947d")

    /**
     * These style URIs are compared as strings against the viewport basemap's toString in
     * doStyleBasedConfigurations.
     */
    private val darkStyles = listOf(
            TWCMapSDKStyle.Satellite.styleUri,
            TWCMapSDKStyle.Dark.styleUri
    )

    private val lightStyles = listOf(TWCMapSDKStyle.Light.styleUri)

    /**
     * Current styling starts with the dark values. Only setStylingForDarkBaseMap and
     * setStylingForLightBaseMap write these fields, and overlays read them when they are built. An
     * overlay made before a basemap switch keeps its old colors until its layer is restyled.
     */
    private var _coneFillColor = coneFillColorDarkBaseMap
    private var _coneFillOpacity = coneFillOpacityDarkBaseMap

    private var _coneStrokeColor = coneStrokeColorDarkBaseMap
    private var _coneStrokeOpacity = coneStrokeOpacityDarkBaseMap

    private var _lineForecastColor = lineForecastColorDarkBaseMap
    private var _lineObservedColor = lineObservedColorDarkBaseMap


    /**
     * Runs once at construction so the first overlays match the basemap already shown, then again
     * on each basemapChanged event.
     */
    init {
        doStyleBasedConfigurations()

        mapboxViewport.basemapChanged.subscribe {
            doStyleBasedConfigurations()
        }
    }

    /**
     * Returns at most one overlay per feature. Geometry types not listed below, and points that
     * have no matching bitmap, yield an empty list.
     */
    override fun style(feature: Feature): List<Overlay> {
        return when (feature) {
            is PointFeature -> {
                // A point with an unrecognised storm_type_cd gets an empty name and a null bitmap.
                // The let below is then skipped and the elvis returns emptyList.
                val (name, image) = imageForFeature(feature)
                image?.let {
                    // The bitmap has to be registered under its name before the ImageStyle uses
                    // that name as its source.
                    addImageWithName(Pair(name, image))

                    val options = ImageStyleOptions().withSource(name)
                    val style = ImageStyle(options)
                    val overlayOptions = OverlayOptions().withStyle(style)

                    // Markers take their sort index from calculateSortIndex, which is 1.0 or more.
                    // The tracks and cones below are fixed at 1.0.
                    ImageMarker(feature.bounds.center, overlayOptions).apply {
                        sortIndex = calculateSortIndex(feature)
                    }
                }?.let { listOf(it) } ?: emptyList()
            }
            is LineFeature -> createOverlayForLine(feature).apply { sortIndex = 1.0 }.let { listOf(it) }
            is PolygonFeature -> createOverlayForPolygon(feature).apply { sortIndex = 1.0 }.let { listOf(it) }
            is MultiPolygonFeature -> createOverlayForMultiPolygon(feature).apply { sortIndex = 1.0 }.let { listOf(it) }
            is MultiLineFeature -> createOverlayForMultiLine(feature).apply { sortIndex = 1.0 }.let { listOf(it) }
            else -> emptyList()
        }
    }

    /** Uses the dark basemap styling unless the basemap is a light style, then restyles the tropical tracks layer. **/
    private fun doStyleBasedConfigurations() {
        // The basemap is matched by its string form, so a URI found in neither list reaches the
        // final else branch.
        val basemap = mapboxViewport.basemap
        if (lightStyles.contains(basemap.toString())) {
            setStylingForLightBaseMap()
        } else if ((darkStyles.contains(basemap.toString()))) {
            setStylingForDarkBaseMap()
        } else {
            // Any basemap outside lightStyles is given the dark styling.
            setStylingForDarkBaseMap()
        }

        val featureLayerType = if (loadTestTropicalTrack) {
            TWCMapSDKFeatureLayerType.TestTropicalTracks
        } else {
            TWCMapSDKFeatureLayerType.TropicalTracks
        }

        // The safe cast yields null when the id finds no layer or finds a layer that is not a
        // FeatureLayer. In that case only the color fields change and nothing is redrawn now.
        val featureLayer = mapboxViewport.layers.find(TWCMapSDKFeatureLayer.getFeatureLayerId(featureLayerType)) as? FeatureLayer
        featureLayer?.restyle()
    }

    /**
     * Switches all six basemap-dependent fields together. The stroke widths and line opacity are
     * shared constants and do not change.
     */
    private fun setStylingForDarkBaseMap() {
        _lineForecastColor = lineForecastColorDarkBaseMap
        _lineObservedColor = lineObservedColorDarkBaseMap
        _coneFillColor = coneFillColorDarkBaseMap
        _coneFillOpacity = coneFillOpacityDarkBaseMap
        _coneStrokeColor = coneStrokeColorDarkBaseMap
        _coneStrokeOpacity = coneStrokeOpacityDarkBaseMap
    }

    private fun setStylingForLightBaseMap() {
        _lineForecastColor = lineForecastColorLightBaseMap
        _lineObservedColor = lineObservedColorLightBaseMap
        _coneFillColor = coneFillColorLightBaseMap
        _coneFillOpacity = coneFillOpacityLightBaseMap
        _coneStrokeColor = coneStrokeColorLightBaseMap
        _coneStrokeOpacity = coneStrokeOpacityLightBaseMap
    }


    //region Drawing overlay methods

    private fun imageForFeature(feature: PointFeature): Pair<String, Bitmap?> {
        // A missing or non-String property becomes "unknown", which falls through to
        // PWStormType.None.
        val stormTypeCd = feature.properties["storm_type_cd"] as? String ?: "unknown"
        val stormFeatureTypeCd = feature.properties["stormFeatureType"] as? String ?: "unknown"

        // The same code table appears in severityForFeature, so a code added here also has to be
        // added there for its sort index to match its icon.
        val stormType = when (stormTypeCd) {
            "HU", "TY", "ST", "TC", "PTC" -> PWStormType.Hurricane
            "TD", "SS", "SD", "EX", "PT", "RO" -> PWStormType.Depression
            "TS" -> PWStormType.TropicalStorm
            else -> PWStormType.None
        }

        // This default, an empty name with a null bitmap, is what PWStormType.None returns, and
        // style treats it as no marker.
        var imageWithName = Pair("", null as Bitmap?)

        // Current and forecast points share one icon set. Every other stormFeatureType value takes
        // the Past set.
        if (stormFeatureTypeCd == "CurrentPosition" || stormFeatureTypeCd == "ForecastPosition") {
            when (stormType) {
                PWStormType.None -> {
                }
                PWStormType.Depression -> {
                    imageWithName = Pair("tropicalDepression", tropicalDepression)
                }
                PWStormType.Hurricane -> {
                    // For example, storm_type_cd "HU" with storm_sub_type_cd 3 at a
                    // ForecastPosition gives "tropicalHurricaneCat3". A sub type of 0, 6 or
                    // unparsable text gives Cat0.
                    when (getStormCategory(feature)) {
                        PWStormCategory.None -> {
                            imageWithName = Pair("tropicalHurricaneCat0", tropicalHurricaneCat0)
                        }
                        PWStormCategory.Cat1 -> {
                            imageWithName = Pair("tropicalHurricaneCat1", tropicalHurricaneCat1)
                        }
                        PWStormCategory.Cat2 -> {
                            imageWithName = Pair("tropicalHurricaneCat2", tropicalHurricaneCat2)
                        }
                        PWStormCategory.Cat3 -> {
                            imageWithName = Pair("tropicalHurricaneCat3", tropicalHurricaneCat3)
                        }
                        PWStormCategory.Cat4 -> {
                            imageWithName = Pair("tropicalHurricaneCat4", tropicalHurricaneCat4)
                        }
                        PWStormCategory.Cat5 -> {
                            imageWithName = Pair("tropicalHurricaneCat5", tropicalHurricaneCat5)
                        }
                    }
                }
                PWStormType.TropicalStorm -> {
                    imageWithName = Pair("tropical", tropical)
                }
            }
        } else {
            when (stormType) {
                PWStormType.None -> {
                }
                PWStormType.Depression -> {
                    imageWithName = Pair("tropicalDepressionPast", tropicalDepressionPast)
                }
                PWStormType.Hurricane -> {
                    when (getStormCategory(feature)) {
                        PWStormCategory.None -> {
                            imageWithName = Pair("tropicalHurricanePastCat0", tropicalHurricanePastCat0)
                        }
                        PWStormCategory.Cat1 -> {
                            imageWithName = Pair("tropicalHurricanePastCat1", tropicalHurricanePastCat1)
                        }
                        PWStormCategory.Cat2 -> {
                            imageWithName = Pair("tropicalHurricanePastCat2", tropicalHurricanePastCat2)
                        }
                        PWStormCategory.Cat3 -> {
                            imageWithName = Pair("tropicalHurricanePastCat3", tropicalHurricanePastCat3)
                        }
                        PWStormCategory.Cat4 -> {
                            imageWithName = Pair("tropicalHurricanePastCat4", tropicalHurricanePastCat4)
                        }
                        PWStormCategory.Cat5 -> {
                            imageWithName = Pair("tropicalHurricanePastCat5", tropicalHurricanePastCat5)
                        }
                    }
                }
                PWStormType.TropicalStorm -> {
                    imageWithName = Pair("tropicalPast", tropicalPast)
                }
            }
        }

        // Each name is a stable key for one bitmap, used by addImageWithName when it registers the
        // image with the viewport.
        return imageWithName
    }

    /**
     * Track lines use the forecast color unless ProjectedTrack is exactly the String
     * "HistoricTrack". A missing or non-String value keeps the forecast color.
     */
    private fun createOverlayForLine(feature: LineFeature): Overlay {
        val lineStyleOptions = LineStyleOptions().apply {
            color = _lineForecastColor

            (feature.properties["ProjectedTrack"] as? String)?.let {
                if (it == "HistoricTrack") {
                    color = _lineObservedColor
                }
            }

            opacity = lineStrokeOpacity
            width = lineStrokeWidth
        }

        val lineStyle = LineStyle(lineStyleOptions)
        val overlayOptions = OverlayOptions().apply {
            style = lineStyle
        }

        return LinePath(feature.geometry, overlayOptions)
    }

    /**
     * Cones combine a fill and a stroke into one ShapeStyle. Color and opacity come from the
     * basemap-dependent fields, and the width from the shared constant.
     */
    private fun createOverlayForPolygon(feature: PolygonFeature): Overlay {
        val fillStyleOptions = FillStyleOptions().apply {
            color = _coneFillColor
            opacity = _coneFillOpacity
        }

        val fillStyle = FillStyle(fillStyleOptions)
        val strokeStyleOptions = StrokeStyleOptions().apply {
            color = _coneStrokeColor
            opacity = _coneStrokeOpacity
            width = coneStrokeWidth
        }

        val strokeStyle = StrokeStyle(strokeStyleOptions)
        val shapeStyle = ShapeStyle(fillStyle, strokeStyle)
        val overlayOptions = OverlayOptions().apply {
            style = shapeStyle
        }

        return PolygonPath(feature.geometry, overlayOptions)
    }

    /**
     * Builds the same styling as createOverlayForPolygon for multi-part cones, so a change to cone
     * styling has to be made in both places.
     */
    private fun createOverlayForMultiPolygon(feature: MultiPolygonFeature): Overlay {
        val fillStyleOptions = FillStyleOptions().apply {
            color = _coneFillColor
            opacity = _coneFillOpacity
        }

        val fillStyle = FillStyle(fillStyleOptions)
        val strokeStyleOptions = StrokeStyleOptions().apply {
            color = _coneStrokeColor
            opacity = _coneStrokeOpacity
            width = coneStrokeWidth
        }

        val strokeStyle = StrokeStyle(strokeStyleOptions)
        val shapeStyle = ShapeStyle(fillStyle, strokeStyle)
        val overlayOptions = OverlayOptions().apply {
            style = shapeStyle
        }

        return MultiPolygonPath(feature.geometry, overlayOptions)
    }

    /**
     * Uses the same color rule as createOverlayForLine, with HistoricTrack selecting the observed
     * color, and applies it to multi-part tracks.
     */
    private fun createOverlayForMultiLine(feature: MultiLineFeature): Overlay {
        val lineStyleOptions = LineStyleOptions().apply {
            color = _lineForecastColor

            (feature.properties["ProjectedTrack"] as? String)?.let {
                if (it == "HistoricTrack") {
                    color = _lineObservedColor
                }
            }

            opacity = lineStrokeOpacity
            width = lineStrokeWidth
        }

        val lineStyle = LineStyle(lineStyleOptions)
        val overlayOptions = OverlayOptions().apply {
            style = lineStyle
        }

        return MultiLinePath(feature.geometry, overlayOptions)
    }

    /**
     * For example, a CurrentPosition gives 1000.0, a Cat2 hurricane ForecastPosition gives 600.0,
     * a TS ForecastPosition gives 400.0, and any other point, such as a past position, stays at
     * 1.0.
     */
    private fun calculateSortIndex(feature: Feature): Double {
        var sortIndex = 1.0
        if (feature is PointFeature) {
            // The raw property is compared with ==, so only a String equal to the text matches. A
            // number or other type keeps the index at 1.0.
            val stormFeatureType = feature.properties["stormFeatureType"] ?: "unknown"

            if (stormFeatureType == "CurrentPosition") {
                sortIndex = 1000.0
            } else if (stormFeatureType == "ForecastPosition") {
                // Only ForecastPosition reaches this call, so severityForFeature always takes its
                // current-or-forecast branch here.
                sortIndex = severityForFeature(feature)
            }
        }

        return sortIndex
    }

    /**
     * Wraps the pair in a map for the viewport's images add extension. The map has one entry, or
     * is empty when the bitmap is null.
     */
    private fun addImageWithName(imageWithName: Pair<String, Bitmap?>) {
        mapboxViewport.images.add(mutableMapOf<String, Bitmap>().apply {
            imageWithName.second?.let {
                put(imageWithName.first, it)
            }
        })
    }

    //endregion

    //region Utility methods

    private fun getStormCategory(feature: PointFeature): PWStormCategory {
        // Accepts the sub type as a Number, truncated by toInt so that 2.7 becomes 2, or as a
        // numeric String, so that "4" becomes 4. A missing value, another type or unparsable text
        // becomes 0.
        return when (feature.properties["storm_sub_type_cd"]?.let {
            when (it) {
                is Number -> {
                    it.toInt()
                }
                is String -> {
                    it.toIntOrNull() ?: 0
                }
                else -> 0 // Default to 0 if it's not a number or a string
            }
        } ?: 0) {
            // Only the values 1 to 5 map to a category. For example, 0, -1 or 7 all map to
            // PWStormCategory.None.
            1 -> {
                PWStormCategory.Cat1
            }
            2 -> {
                PWStormCategory.Cat2
            }
            3 -> {
                PWStormCategory.Cat3
            }
            4 -> {
                PWStormCategory.Cat4
            }
            5 -> {
                PWStormCategory.Cat5
            }
            else -> {
                PWStormCategory.None
            }
        }
    }

    /**
     * Severity rises with the storm's strength. The classification repeats imageForFeature, so
     * each icon has a matching rank.
     */
    private fun severityForFeature(feature: PointFeature): Double {
        val stormTypeCd = feature.properties["storm_type_cd"] as? String ?: "unknown"
        val stormFeatureTypeCd = feature.properties["stormFeatureType"] as? String ?: "unknown"

        val stormType = when (stormTypeCd) {
            "HU", "TY", "ST", "TC", "PTC" -> PWStormType.Hurricane
            "TD", "SS", "SD", "EX", "PT", "RO" -> PWStormType.Depression
            "TS" -> PWStormType.TropicalStorm
            else -> PWStormType.None
        }

        // Current and forecast points use the high scale. Uncategorised hurricanes share 400 with
        // tropical storms, and depressions get 40.
        return if (stormFeatureTypeCd == "CurrentPosition" || stormFeatureTypeCd == "ForecastPosition") {
            when (stormType) {
                PWStormType.None -> {
                    1.0
                }
                PWStormType.Depression -> {
                    40.0
                }
                // Categories 1 to 5 map to 500, 600, 700, 800 and 1000, so a Cat5 forecast point
                // ties with a current position in calculateSortIndex.
                PWStormType.Hurricane -> {
                    when (getStormCategory(feature)) {
                        PWStormCategory.Cat1 -> {
                            500.0
                        }
                        PWStormCategory.Cat2 -> {
                            600.0
                        }
                        PWStormCategory.Cat3 -> {
                            700.0
                        }
                        PWStormCategory.Cat4 -> {
                            800.0
                        }
                        PWStormCategory.Cat5 -> {
                            1000.0
                        }
                        else -> {
                            400.0
                        }
                    }
                }
                PWStormType.TropicalStorm -> {
                    400.0
                }
            }
        } else {
            // Past positions use a smaller scale from 1 to 70 that keeps the same ordering: None,
            // then depression, then tropical storm, then hurricanes by category.
            when (stormType) {
                PWStormType.None -> {
                    1.0
                }
                PWStormType.Depression -> {
                    10.0
                }
                PWStormType.Hurricane -> {
                    val stormCategory = getStormCategory(feature)

                    when (stormCategory) {
                        PWStormCategory.Cat1 -> {
                            30.0
                        }
                        PWStormCategory.Cat2 -> {
                            40.0
                        }
                        PWStormCategory.Cat3 -> {
                            50.0
                        }
                        PWStormCategory.Cat4 -> {
                            60.0
                        }
                        PWStormCategory.Cat5 -> {
                            70.0
                        }
                        else -> {
                            20.0
                        }
                    }
                }
                PWStormType.TropicalStorm -> {
                    15.0
                }
            }
        }
    }
    //endregion

    companion object {}

    /**
     * None stands for a hurricane with no sub type from 1 to 5. It gets the Cat0 icon and a middle
     * severity.
     */
    enum class PWStormCategory {
        None,
        Cat1,
        Cat2,
        Cat3,
        Cat4,
        Cat5
    }

    /**
     * None marks unrecognised storm type codes. It yields no marker and a severity of 1.0.
     */
    enum class PWStormType {
        None,
        Depression,
        Hurricane,
        TropicalStorm
    }
}
