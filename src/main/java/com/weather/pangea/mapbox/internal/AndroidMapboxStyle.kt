/*
 * Connects the module's own image, terrain, projection, atmosphere and config values to a Mapbox
 * Style through extension functions, and reads terrain and sky back out of the style as
 * MapboxTerrain and MapboxSky. The setters write straight to the Style and keep no state of their
 * own. The getters rebuild values from the style's terrain and atmosphere properties and fill any
 * gap with the module's defaults.
 */
package com.weather.pangea.mapbox.internal

import android.graphics.Bitmap
import android.util.DisplayMetrics
import com.mapbox.bindgen.Value
import com.mapbox.maps.ImageContent
import com.mapbox.maps.ImageStretches
import com.mapbox.maps.Style
import com.mapbox.maps.StylePropertyValueKind
import com.mapbox.maps.extension.style.atmosphere.generated.Atmosphere
import com.mapbox.maps.extension.style.atmosphere.generated.removeAtmosphere as removeMapboxAtmosphere
import com.mapbox.maps.extension.style.atmosphere.generated.setAtmosphere as setMapboxAtmosphere
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.ProjectionName
import com.mapbox.maps.extension.style.projection.generated.Projection
import com.mapbox.maps.extension.style.projection.generated.setProjection as setMapboxProjection
import com.mapbox.maps.extension.style.sources.generated.RasterDemSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.terrain.generated.terrain
import com.mapbox.maps.extension.style.terrain.generated.removeTerrain as removeMapboxTerrain
import com.mapbox.maps.extension.style.terrain.generated.setTerrain as setMapboxTerrain
import com.mapbox.maps.extension.style.types.StyleTransition
import com.mapbox.maps.extension.style.types.transitionOptions
import com.mapbox.maps.extension.style.utils.unwrap
import com.mapbox.maps.extension.style.utils.unwrapToTyped
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.mapbox.fromZoomValueToCalculatedColor
import com.weather.pangea.mapbox.fromZoomValueToCalculatedDouble
import com.weather.pangea.mapbox.getDerivedContent
import com.weather.pangea.mapbox.toMapboxImage
import com.weather.pangea.mapbox.sky.DEFAULT_HORIZON_BLEND
import com.weather.pangea.mapbox.sky.DEFAULT_HORIZON_COLOR
import com.weather.pangea.mapbox.sky.DEFAULT_HORIZON_RANGE
import com.weather.pangea.mapbox.sky.DEFAULT_SKY_COLOR
import com.weather.pangea.mapbox.sky.DEFAULT_SPACE_COLOR
import com.weather.pangea.mapbox.sky.DEFAULT_STAR_INTENSITY
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.DEFAULT_RANGE
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import com.weather.pangea.visual.Image

/**
 * Typed as Any so callers need no Mapbox type; setProjection casts the value back to
 * ProjectionName.
 */
internal val PROJECTION_MERCATOR: Any = ProjectionName.MERCATOR
internal val PROJECTION_GLOBE: Any = ProjectionName.GLOBE

internal fun Style.addImage(id: String, image: Image) {
    val bitmap = image.bitmap
    // The density is the bitmap dpi divided by the default 160 dpi, so a 320 dpi bitmap gives 2.0;
    // a bitmap with DENSITY_NONE is treated as 1.0.
    val density = if (bitmap.density == Bitmap.DENSITY_NONE) 1.0 else bitmap.density.toDouble() / DisplayMetrics.DENSITY_DEFAULT
    // Stretch areas and content are given in bitmap pixels, so they are scaled by the density.
    fun Iterable<IntRange>.mapToStretches() =
        map { ImageStretches((it.first * density).toFloat(), it.last.toFloat() * density.toFloat()) }

    val mapboxImage = bitmap.toMapboxImage()
    val stretchX = image.horizontalStretchablePixels.mapToStretches()
    val stretchY = image.verticalStretchablePixels.mapToStretches()
    // The same density is passed as the image's pixel ratio, and false marks it as a non-SDF
    // image; content bounds, when present, are scaled like the stretches, so a left edge of 4 at
    // density 2.0 becomes 8.
    addStyleImage(id, density.toFloat(), mapboxImage, false, stretchX, stretchY, image.getDerivedContent()?.let {
        ImageContent((it.left.times(density).toFloat()), (it.top.times(density).toFloat()), (it.right.times(density).toFloat()), (it.bottom.times(density).toFloat()))
    })
}

internal fun Style.removeImageById(id: String) {
    removeStyleImage(id)
}

/**
 * Replaces any current terrain with one that reads elevation from the source with this id.
 */
internal fun Style.setTerrain(source: String, exaggeration: Double) {
    setMapboxTerrain(
        terrain(source) {
            this.exaggeration(exaggeration)
        }
    )
}

internal fun Style.removeTerrain() {
    removeMapboxTerrain()
}

internal fun Style.setProjection(projection: Any) {
    // Throws ClassCastException unless the value is a ProjectionName, such as PROJECTION_MERCATOR
    // or PROJECTION_GLOBE.
    setMapboxProjection(Projection(projection as ProjectionName))
}

internal fun Style.removeAtmosphere() {
    removeMapboxAtmosphere()
}

internal fun Style.setAtmosphere(
    color: Expression,
    highColor: Expression,
    horizonBlend: Expression,
    fromHorizon: Double,
    toHorizon: Double,
    spaceColor: Expression,
    starIntensity: Expression
) {
    // Zero duration and zero delay on every property make the new atmosphere apply at once instead
    // of animating from the old one.
    val noAnimations = MapboxTransition(0L, 0L)
    setMapboxAtmosphere(
        Atmosphere().apply {
            this.color(color)
            this.colorTransition(noAnimations)

            this.highColor(highColor)
            this.highColorTransition(noAnimations)

            this.horizonBlend(horizonBlend)
            this.horizonBlendTransition(noAnimations)

            // The horizon range is stored as a two-element list of its start and end.
            this.range(listOf(fromHorizon, toHorizon))
            this.rangeTransition(noAnimations)

            this.spaceColor(spaceColor)
            this.spaceColorTransition(noAnimations)

            this.starIntensity(starIntensity)
            this.starIntensityTransition(noAnimations)
        }
    )
}

internal fun Style.setImportProperty(importId: String, config: String, value: String) {
    // The string or boolean is wrapped in a Value before it is written to the import's config
    // property.
    setStyleImportConfigProperty(importId, config, Value.valueOf(value))
}

internal fun Style.setImportProperty(importId: String, config: String, value: Boolean) {
    setStyleImportConfigProperty(importId, config, Value.valueOf(value))
}

/**
 * Ids of the layers currently in the style.
 */
internal val Style.layerIds: List<String>
    get() = styleLayers.map { it.id }

/**
 * Returns null when no terrain source is set, when that source is not a RasterDemSource in the
 * style, or when it has no url.
 */
internal fun Style.getTerrain(): MapboxTerrain? {
    val sourceProperty = getStyleTerrainProperty("source")
    return if (sourceProperty.kind == StylePropertyValueKind.UNDEFINED) null /* No terrain set */
    else {
        val sourceName = sourceProperty.value.unwrapToTyped<String>()
        getSourceAs<RasterDemSource>(sourceName)?.let { source ->
            source.url?.let { url ->
                val exaggerationProperty = getStyleTerrainProperty("exaggeration")
                // Default value is 1.0
                val exaggeration = if (StylePropertyValueKind.UNDEFINED == exaggerationProperty.kind) {
                    1.0
                } else {
                    exaggerationProperty.unwrap<Double>()
                }
                // A missing zoom bound comes from DEFAULT_RANGE but is clamped against the bound
                // that is present, so the range is never inverted; for example, a source with only
                // maxzoom 5 gets a minimum of min(DEFAULT_RANGE.first, 5).
                val minZoom = source.minzoom?.toInt() ?: source.maxzoom?.let { max -> DEFAULT_RANGE.first.coerceAtMost(max.toInt()) } ?: DEFAULT_RANGE.first
                val maxZoom = source.maxzoom?.toInt() ?: source.minzoom?.let { min -> DEFAULT_RANGE.last.coerceAtLeast(min.toInt()) } ?: DEFAULT_RANGE.last
                // The tile size falls back to 514 when the source does not set one.
                MapboxTerrain(
                    source = url,
                    exaggeration = exaggeration,
                    tileSize = (source.tileSize?.toInt()) ?: 514,
                    zoomRange = minZoom..maxZoom
                )
            }
        }
    }
}

/**
 * Returns null only when all six atmosphere properties have no contents; otherwise every missing
 * value takes its module default.
 */
internal fun Style.getSky(): MapboxSky? {
    val color = getStyleAtmosphereProperty("color").value.contents
    val highColor = getStyleAtmosphereProperty("high-color").value.contents
    val range = getStyleAtmosphereProperty("range").value.contents as? List<*>
    val spaceColor = getStyleAtmosphereProperty("space-color").value.contents
    val horizonBlend = getStyleAtmosphereProperty("horizon-blend").value.contents
    val starIntensity = getStyleAtmosphereProperty("star-intensity").value.contents
    return if ((color != null || highColor != null || spaceColor != null) || (range != null || horizonBlend != null || starIntensity != null)) {
        // Unwraps the contents of a Value or an Expression and yields null for any other type.
        val fromCalculatedValue: (Any?) -> Any? = { (it as? Value)?.contents ?: (it as? Expression)?.contents }
        MapboxSky(
            horizonColor = fromZoomValueToCalculatedColor(color, fromCalculatedValue) ?: DEFAULT_HORIZON_COLOR,
            skyColor = fromZoomValueToCalculatedColor(highColor, fromCalculatedValue) ?: DEFAULT_SKY_COLOR,
            spaceColor = fromZoomValueToCalculatedColor(spaceColor, fromCalculatedValue) ?: DEFAULT_SPACE_COLOR,
            horizonRange = range?.let {
                // The range is used only when it has exactly two entries, and both must unwrap to
                // Double or the cast throws; each end is divided by 20.0, so a stored range of
                // [1.0, 10.0] gives 0.05 to 0.5.
                if (range.size == 2) DoubleRange((fromCalculatedValue(range.first()) as Double) / 20.0, (fromCalculatedValue(range.last()) as Double) / 20.0)
                else null
            } ?: DEFAULT_HORIZON_RANGE,
            horizonBlend = fromZoomValueToCalculatedDouble(horizonBlend, fromCalculatedValue) ?: DEFAULT_HORIZON_BLEND,
            starIntensity = fromZoomValueToCalculatedDouble(starIntensity, fromCalculatedValue) ?: DEFAULT_STAR_INTENSITY
        )
    } else null
}

/**
 * Builds the transition options that setAtmosphere applies to each atmosphere property.
 */
internal fun MapboxTransition(transitionDuration: Long, transitionDelay: Long): StyleTransition = transitionOptions {
    duration(transitionDuration)
    delay(transitionDelay)
}

internal fun Style.destroy() {
    // Nothing to release
}
