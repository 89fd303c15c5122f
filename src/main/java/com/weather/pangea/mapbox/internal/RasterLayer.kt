/*
 * Declares the paint properties a raster style layer can set and maps the engine's Interpolation
 * to Mapbox resampling values. Most properties take an Expression and have a matching
 * StyleTransition setter. The interpolation setter takes Any, and callers pass one of the
 * RASTER_RESAMPLING values that toMapboxRaster selects.
 */
package com.weather.pangea.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.RasterResampling
import com.mapbox.maps.extension.style.types.StyleTransition
import com.weather.pangea.visual.Interpolation

/**
 * Typed as Any to match the parameter of RasterLayer.interpolation.
 */
internal val RASTER_RESAMPLING_NEAREST: Any = RasterResampling.NEAREST
internal val RASTER_RESAMPLING_LINEAR: Any = RasterResampling.LINEAR

/** A style layer that draws raster tiles. */
internal interface RasterLayer : MapboxLayer {
    /**
     * This is a plain Double rather than an Expression, and it has no transition setter.
     */
    fun emissiveStrength(value: Double)
    fun brightnessMin(value: Expression)
    fun brightnessMinTransition(value: StyleTransition)
    fun brightnessMax(value: Expression)
    fun brightnessMaxTransition(value: StyleTransition)
    fun contrast(value: Expression)
    fun contrastTransition(value: StyleTransition)
    fun elevation(value: Expression)
    fun elevationTransition(value: StyleTransition)
    fun hue(value: Expression)
    fun hueTransition(value: StyleTransition)
    fun interpolation(value: Any)
    fun saturation(value: Expression)
    fun saturationTransition(value: StyleTransition)
    /**
     * Unlike most Expression setters here, opacity has no paired transition setter.
     */
    fun opacity(value: Expression)
}

/**
 * The when covers every Interpolation value, so adding a new value stops compilation until it is
 * mapped here.
 */
internal fun Interpolation.toMapboxRaster(): Any {
    return when (this) {
        Interpolation.NEAREST_NEIGHBOR -> RASTER_RESAMPLING_NEAREST
        Interpolation.LINEAR -> RASTER_RESAMPLING_LINEAR
    }
}
