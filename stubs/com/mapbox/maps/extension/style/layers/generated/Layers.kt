// Stand-in for the Mapbox Maps SDK (it draws nothing): the style layers the map library builds.
// Each setter keeps its style property under the style-spec name, e.g. circleColor -> "circle-color".
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconTextFit
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.RasterResampling
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolPlacement
import com.mapbox.maps.extension.style.layers.properties.generated.TextPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.TextRotationAlignment
import com.mapbox.maps.extension.style.types.StyleTransition

/**
 * These layers offer only the setters listed, mostly taking an Expression; the SDK layers also
 * have overloads taking plain values and a getter for each property.
 */
class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun circleColor(value: Expression) = apply { set("circle-color", value) }
    fun circleStrokeColor(value: Expression) = apply { set("circle-stroke-color", value) }
    fun circleSortKey(value: Expression) = apply { set("circle-sort-key", value) }
    fun circleEmissiveStrength(value: Double) = apply { set("circle-emissive-strength", value) }
    fun circleBlurTransition(value: StyleTransition) = apply { set("circle-blur-transition", value) }
    fun circleStrokeColorTransition(value: StyleTransition) = apply { set("circle-stroke-color-transition", value) }
    fun circleStrokeWidthTransition(value: StyleTransition) = apply { set("circle-stroke-width-transition", value) }
    fun circleStrokeOpacityTransition(value: StyleTransition) = apply { set("circle-stroke-opacity-transition", value) }
    fun circleColorTransition(value: StyleTransition) = apply { set("circle-color-transition", value) }
    fun circleOpacityTransition(value: StyleTransition) = apply { set("circle-opacity-transition", value) }
    fun circleRadiusTransition(value: StyleTransition) = apply { set("circle-radius-transition", value) }
    fun circleOpacity(value: Expression) = apply { set("circle-opacity", value) }
    fun circleStrokeOpacity(value: Expression) = apply { set("circle-stroke-opacity", value) }
    fun circlePitchAlignment(value: CirclePitchAlignment) = apply { set("circle-pitch-alignment", value) }
    fun circlePitchScale(value: CirclePitchScale) = apply { set("circle-pitch-scale", value) }
    fun circleRadius(value: Expression) = apply { set("circle-radius", value) }
    fun circleBlur(value: Expression) = apply { set("circle-blur", value) }
    fun circleStrokeWidth(value: Expression) = apply { set("circle-stroke-width", value) }
}

class FillLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun fillColor(value: Expression) = apply { set("fill-color", value) }
    fun fillEmissiveStrength(value: Double) = apply { set("fill-emissive-strength", value) }
    fun fillSortKey(value: Expression) = apply { set("fill-sort-key", value) }
    fun fillColorTransition(value: StyleTransition) = apply { set("fill-color-transition", value) }
    fun fillOpacityTransition(value: StyleTransition) = apply { set("fill-opacity-transition", value) }
    fun fillPattern(value: Expression) = apply { set("fill-pattern", value) }
    fun fillOpacity(value: Expression) = apply { set("fill-opacity", value) }
}

class FillExtrusionLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun fillExtrusionBase(value: Expression) = apply { set("fill-extrusion-base", value) }
    fun fillExtrusionHeight(value: Expression) = apply { set("fill-extrusion-height", value) }
    fun fillExtrusionColor(value: Expression) = apply { set("fill-extrusion-color", value) }
    fun fillExtrusionEmissiveStrength(value: Double) = apply { set("fill-extrusion-emissive-strength", value) }
    fun fillExtrusionBaseTransition(value: StyleTransition) = apply { set("fill-extrusion-base-transition", value) }
    fun fillExtrusionHeightTransition(value: StyleTransition) = apply { set("fill-extrusion-height-transition", value) }
    fun fillExtrusionColorTransition(value: StyleTransition) = apply { set("fill-extrusion-color-transition", value) }
    fun fillExtrusionOpacityTransition(value: StyleTransition) = apply { set("fill-extrusion-opacity-transition", value) }
    fun fillExtrusionPattern(value: Expression) = apply { set("fill-extrusion-pattern", value) }
    fun fillExtrusionOpacity(value: Double) = apply { set("fill-extrusion-opacity", value) }
}

class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun lineColor(value: Expression) = apply { set("line-color", value) }
    fun lineEmissiveStrength(value: Double) = apply { set("line-emissive-strength", value) }
    fun lineJoin(value: Expression) = apply { set("line-join", value) }
    fun lineSortKey(value: Expression) = apply { set("line-sort-key", value) }
    fun lineBlurTransition(value: StyleTransition) = apply { set("line-blur-transition", value) }
    fun lineColorTransition(value: StyleTransition) = apply { set("line-color-transition", value) }
    fun lineOffsetTransition(value: StyleTransition) = apply { set("line-offset-transition", value) }
    fun lineOpacityTransition(value: StyleTransition) = apply { set("line-opacity-transition", value) }
    fun lineWidthTransition(value: StyleTransition) = apply { set("line-width-transition", value) }
    fun linePattern(value: Expression) = apply { set("line-pattern", value) }
    fun lineOpacity(value: Expression) = apply { set("line-opacity", value) }
    fun lineCap(value: LineCap) = apply { set("line-cap", value) }
    fun lineDasharray(value: List<Double>) = apply { set("line-dasharray", value) }
    fun lineOffset(value: Expression) = apply { set("line-offset", value) }
    fun lineWidth(value: Expression) = apply { set("line-width", value) }
    fun lineBlur(value: Expression) = apply { set("line-blur", value) }
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun textField(value: Expression) = apply { set("text-field", value) }
    fun textAnchor(value: Expression) = apply { set("text-anchor", value) }
    fun textColor(value: Expression) = apply { set("text-color", value) }
    fun textEmissiveStrength(value: Expression) = apply { set("text-emissive-strength", value) }
    fun textHaloColor(value: Expression) = apply { set("text-halo-color", value) }
    fun textHaloBlur(value: Expression) = apply { set("text-halo-blur", value) }
    fun textHaloWidth(value: Expression) = apply { set("text-halo-width", value) }
    fun textJustify(value: Expression) = apply { set("text-justify", value) }
    fun textOffset(value: Expression) = apply { set("text-offset", value) }
    fun textRotate(value: Expression) = apply { set("text-rotate", value) }
    fun textFont(value: Expression) = apply { set("text-font", value) }
    fun textSize(value: Expression) = apply { set("text-size", value) }
    fun textLetterSpacing(value: Expression) = apply { set("text-letter-spacing", value) }
    fun textMaxWidth(value: Expression) = apply { set("text-max-width", value) }
    fun textLineHeight(value: Expression) = apply { set("text-line-height", value) }
    fun textOpacity(value: Expression) = apply { set("text-opacity", value) }
    fun textPadding(value: Double) = apply { set("text-padding", value) }
    fun textKeepUpright(value: Boolean) = apply { set("text-keep-upright", value) }
    fun textAllowOverlap(value: Boolean) = apply { set("text-allow-overlap", value) }
    fun textIgnorePlacement(value: Boolean) = apply { set("text-ignore-placement", value) }
    fun textOptional(value: Boolean) = apply { set("text-optional", value) }
    fun textPitchAlignment(value: TextPitchAlignment) = apply { set("text-pitch-alignment", value) }
    fun textRotationAlignment(value: TextRotationAlignment) = apply { set("text-rotation-alignment", value) }
    fun textTranslateTransition(value: StyleTransition) = apply { set("text-translate-transition", value) }
    fun textOpacityTransition(value: StyleTransition) = apply { set("text-opacity-transition", value) }
    fun textColorTransition(value: StyleTransition) = apply { set("text-color-transition", value) }
    fun textHaloWidthTransition(value: StyleTransition) = apply { set("text-halo-width-transition", value) }
    fun textHaloColorTransition(value: StyleTransition) = apply { set("text-halo-color-transition", value) }
    fun textHaloBlurTransition(value: StyleTransition) = apply { set("text-halo-blur-transition", value) }
    fun iconImage(value: Expression) = apply { set("icon-image", value) }
    fun iconAnchor(value: Expression) = apply { set("icon-anchor", value) }
    fun iconEmissiveStrength(value: Expression) = apply { set("icon-emissive-strength", value) }
    fun iconRotate(value: Expression) = apply { set("icon-rotate", value) }
    fun iconOffset(value: Expression) = apply { set("icon-offset", value) }
    fun iconOpacity(value: Expression) = apply { set("icon-opacity", value) }
    fun iconAllowOverlap(value: Boolean) = apply { set("icon-allow-overlap", value) }
    fun iconIgnorePlacement(value: Boolean) = apply { set("icon-ignore-placement", value) }
    fun iconPadding(value: Double) = apply { set("icon-padding", value) }
    fun iconSize(value: Expression) = apply { set("icon-size", value) }
    fun iconPitchAlignment(value: IconPitchAlignment) = apply { set("icon-pitch-alignment", value) }
    fun iconRotationAlignment(value: IconRotationAlignment) = apply { set("icon-rotation-alignment", value) }
    fun iconTextFit(value: IconTextFit) = apply { set("icon-text-fit", value) }
    fun iconTextFitPadding(value: List<Double>) = apply { set("icon-text-fit-padding", value) }
    fun iconTranslateTransition(value: StyleTransition) = apply { set("icon-translate-transition", value) }
    fun iconOpacityTransition(value: StyleTransition) = apply { set("icon-opacity-transition", value) }
    fun symbolSortKey(value: Expression) = apply { set("symbol-sort-key", value) }
    fun symbolPlacement(value: SymbolPlacement) = apply { set("symbol-placement", value) }
    fun symbolSpacing(value: Double) = apply { set("symbol-spacing", value) }
}

class RasterLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun rasterEmissiveStrength(value: Double) = apply { set("raster-emissive-strength", value) }
    fun rasterBrightnessMin(value: Expression) = apply { set("raster-brightness-min", value) }
    fun rasterBrightnessMinTransition(value: StyleTransition) = apply { set("raster-brightness-min-transition", value) }
    fun rasterBrightnessMax(value: Expression) = apply { set("raster-brightness-max", value) }
    fun rasterBrightnessMaxTransition(value: StyleTransition) = apply { set("raster-brightness-max-transition", value) }
    fun rasterContrast(value: Expression) = apply { set("raster-contrast", value) }
    fun rasterContrastTransition(value: StyleTransition) = apply { set("raster-contrast-transition", value) }
    fun rasterElevation(value: Expression) = apply { set("raster-elevation", value) }
    fun rasterElevationTransition(value: StyleTransition) = apply { set("raster-elevation-transition", value) }
    fun rasterHueRotate(value: Expression) = apply { set("raster-hue-rotate", value) }
    fun rasterHueRotateTransition(value: StyleTransition) = apply { set("raster-hue-rotate-transition", value) }
    fun rasterResampling(value: RasterResampling) = apply { set("raster-resampling", value) }
    fun rasterSaturation(value: Expression) = apply { set("raster-saturation", value) }
    fun rasterSaturationTransition(value: StyleTransition) = apply { set("raster-saturation-transition", value) }
    fun rasterOpacity(value: Expression) = apply { set("raster-opacity", value) }
}
