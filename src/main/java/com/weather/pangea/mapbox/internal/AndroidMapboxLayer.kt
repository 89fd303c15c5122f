package com.weather.pangea.mapbox.internal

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
import com.mapbox.maps.extension.style.layers.generated.CircleLayer as SdkCircleLayer
import com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer as SdkFillExtrusionLayer
import com.mapbox.maps.extension.style.layers.generated.FillLayer as SdkFillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer as SdkLineLayer
import com.mapbox.maps.extension.style.layers.generated.RasterLayer as SdkRasterLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer as SdkSymbolLayer

/**
 * A [MapboxLayer] over a layer of the Mapbox style DSL, which keeps the properties set on it and
 * hands them to the style it is added to.
 */
internal abstract class AndroidMapboxLayer(val layer: Layer) : MapboxLayer {
    /**
     * The id comes from the DSL layer, so it matches the style layer once that is added.
     */
    override val identifier: String get() = layer.layerId

    /**
     * The getter reads the value kept here, not the DSL layer's slot.
     */
    override var slot: String? = null
        set(value) {
            field = value
            layer.slot(value)
        }

    /**
     * The filter replaces any filter the DSL layer had before.
     */
    override fun setFilter(filter: Expression) {
        layer.filter(filter)
    }
}

/**
 * Each setter forwards to the circle property of the same meaning.
 */
internal class AndroidCircleLayer(private val circle: SdkCircleLayer) : AndroidMapboxLayer(circle), CircleLayer {
    override fun emissiveStrength(value: Double) { circle.circleEmissiveStrength(value) }
    override fun color(value: Expression) { circle.circleColor(value) }
    override fun strokeColor(value: Expression) { circle.circleStrokeColor(value) }
    override fun sortKey(value: Expression) { circle.circleSortKey(value) }
    override fun opacity(value: Expression) { circle.circleOpacity(value) }
    override fun strokeOpacity(value: Expression) { circle.circleStrokeOpacity(value) }
    /**
     * The value must be a CirclePitchAlignment, such as those held by CIRCLE_PITCH_ALIGNMENT;
     * anything else throws ClassCastException.
     */
    override fun pitchAlignment(value: Any) { circle.circlePitchAlignment(value as CirclePitchAlignment) }
    /**
     * The value must be a CirclePitchScale, such as those held by CIRCLE_PITCH_SCALE; anything
     * else throws ClassCastException.
     */
    override fun pitchScale(value: Any) { circle.circlePitchScale(value as CirclePitchScale) }
    override fun radius(value: Expression) { circle.circleRadius(value) }
    override fun blur(value: Expression) { circle.circleBlur(value) }
    override fun strokeWidth(value: Expression) { circle.circleStrokeWidth(value) }
    override fun blurTransition(value: StyleTransition) { circle.circleBlurTransition(value) }
    override fun strokeColorTransition(value: StyleTransition) { circle.circleStrokeColorTransition(value) }
    override fun strokeWidthTransition(value: StyleTransition) { circle.circleStrokeWidthTransition(value) }
    override fun strokeOpacityTransition(value: StyleTransition) { circle.circleStrokeOpacityTransition(value) }
    override fun colorTransition(value: StyleTransition) { circle.circleColorTransition(value) }
    override fun opacityTransition(value: StyleTransition) { circle.circleOpacityTransition(value) }
    override fun radiusTransition(value: StyleTransition) { circle.circleRadiusTransition(value) }
}

/**
 * Each setter forwards to the fill property of the same meaning.
 */
internal class AndroidFillLayer(private val fill: SdkFillLayer) : AndroidMapboxLayer(fill), FillLayer {
    override fun emissiveStrength(value: Double) { fill.fillEmissiveStrength(value) }
    override fun color(value: Expression) { fill.fillColor(value) }
    override fun sortKey(value: Expression) { fill.fillSortKey(value) }
    /**
     * The pattern names an image, which has to be in the style for the fill to draw.
     */
    override fun pattern(value: Expression) { fill.fillPattern(value) }
    override fun opacity(value: Expression) { fill.fillOpacity(value) }
    override fun colorTransition(value: StyleTransition) { fill.fillColorTransition(value) }
    override fun opacityTransition(value: StyleTransition) { fill.fillOpacityTransition(value) }
}

/**
 * Each setter forwards to the fill-extrusion property of the same meaning.
 */
internal class AndroidFillExtrusionLayer(private val extrusion: SdkFillExtrusionLayer) : AndroidMapboxLayer(extrusion), FillExtrusionLayer {
    override fun emissiveStrength(value: Double) { extrusion.fillExtrusionEmissiveStrength(value) }
    override fun base(value: Expression) { extrusion.fillExtrusionBase(value) }
    override fun height(value: Expression) { extrusion.fillExtrusionHeight(value) }
    override fun color(value: Expression) { extrusion.fillExtrusionColor(value) }
    override fun pattern(value: Expression) { extrusion.fillExtrusionPattern(value) }
    /**
     * Unlike the other opacities here, this one takes a plain Double rather than an expression.
     */
    override fun opacity(value: Double) { extrusion.fillExtrusionOpacity(value) }
    override fun baseTransition(value: StyleTransition) { extrusion.fillExtrusionBaseTransition(value) }
    override fun heightTransition(value: StyleTransition) { extrusion.fillExtrusionHeightTransition(value) }
    override fun colorTransition(value: StyleTransition) { extrusion.fillExtrusionColorTransition(value) }
    override fun opacityTransition(value: StyleTransition) { extrusion.fillExtrusionOpacityTransition(value) }
}

/**
 * Each setter forwards to the line property of the same meaning.
 */
internal class AndroidLineLayer(private val line: SdkLineLayer) : AndroidMapboxLayer(line), LineLayer {
    override fun emissiveStrength(value: Double) { line.lineEmissiveStrength(value) }
    override fun color(value: Expression) { line.lineColor(value) }
    override fun join(value: Expression) { line.lineJoin(value) }
    override fun sortKey(value: Expression) { line.lineSortKey(value) }
    override fun pattern(value: Expression) { line.linePattern(value) }
    override fun opacity(value: Expression) { line.lineOpacity(value) }
    /**
     * The value must be a LineCap, such as LINE_BUTT_CAP, LINE_ROUND_CAP or LINE_SQUARE_CAP;
     * anything else throws ClassCastException.
     */
    override fun cap(value: Any) { line.lineCap(value as LineCap) }
    /**
     * Alternating dash and gap lengths, passed as a constant list rather than an expression.
     */
    override fun dashArray(value: List<Double>) { line.lineDasharray(value) }
    override fun offset(value: Expression) { line.lineOffset(value) }
    override fun width(value: Expression) { line.lineWidth(value) }
    override fun blur(value: Expression) { line.lineBlur(value) }
    override fun blurTransition(value: StyleTransition) { line.lineBlurTransition(value) }
    override fun colorTransition(value: StyleTransition) { line.lineColorTransition(value) }
    override fun offsetTransition(value: StyleTransition) { line.lineOffsetTransition(value) }
    override fun opacityTransition(value: StyleTransition) { line.lineOpacityTransition(value) }
    override fun widthTransition(value: StyleTransition) { line.lineWidthTransition(value) }
}

/**
 * Setters named textContent map onto the SDK's text properties, and those named image map onto its
 * icon properties.
 */
internal class AndroidSymbolLayer(private val symbol: SdkSymbolLayer) : AndroidMapboxLayer(symbol), SymbolLayer {
    override fun text(value: Expression) { symbol.textField(value) }
    /**
     * Sets the text anchor, the point of the text placed at the feature.
     */
    override fun textContentAnchor(value: Expression) { symbol.textAnchor(value) }
    override fun textContentColor(value: Expression) { symbol.textColor(value) }
    override fun textContentEmissiveStrength(value: Expression) { symbol.textEmissiveStrength(value) }
    override fun textContentHaloColor(value: Expression) { symbol.textHaloColor(value) }
    override fun textContentHaloBlur(value: Expression) { symbol.textHaloBlur(value) }
    override fun textContentHaloWidth(value: Expression) { symbol.textHaloWidth(value) }
    override fun textContentJustify(value: Expression) { symbol.textJustify(value) }
    override fun textContentOffset(value: Expression) { symbol.textOffset(value) }
    override fun textContentRotate(value: Expression) { symbol.textRotate(value) }
    override fun textContentFont(value: Expression) { symbol.textFont(value) }
    override fun textContentSize(value: Expression) { symbol.textSize(value) }
    override fun textContentLetterSpacing(value: Expression) { symbol.textLetterSpacing(value) }
    override fun textContentMaxWidth(value: Expression) { symbol.textMaxWidth(value) }
    override fun textContentLineHeight(value: Expression) { symbol.textLineHeight(value) }
    override fun textContentOpacity(value: Expression) { symbol.textOpacity(value) }
    /**
     * The padding is a constant, not an expression.
     */
    override fun textContentPadding(value: Double) { symbol.textPadding(value) }
    override fun textContentKeepUpright(value: Boolean) { symbol.textKeepUpright(value) }
    override fun textContentAllowOverlap(overlap: Boolean) { symbol.textAllowOverlap(overlap) }
    override fun textContentIgnorePlacement(ignore: Boolean) { symbol.textIgnorePlacement(ignore) }
    override fun textContentOptional(optional: Boolean) { symbol.textOptional(optional) }
    /**
     * The value must be a TextPitchAlignment, such as those held by TEXT_PITCH_ALIGNMENT; anything
     * else throws ClassCastException.
     */
    override fun textContentPitchAlignment(value: Any) { symbol.textPitchAlignment(value as TextPitchAlignment) }
    /**
     * The value must be a TextRotationAlignment, such as those held by TEXT_ROTATION_ALIGNMENT;
     * anything else throws ClassCastException.
     */
    override fun textContentRotationAlignment(value: Any) { symbol.textRotationAlignment(value as TextRotationAlignment) }
    override fun textContentTranslateTransition(value: StyleTransition) { symbol.textTranslateTransition(value) }
    override fun textContentOpacityTransition(value: StyleTransition) { symbol.textOpacityTransition(value) }
    override fun textContentColorTransition(value: StyleTransition) { symbol.textColorTransition(value) }
    override fun textContentHaloWidthTransition(value: StyleTransition) { symbol.textHaloWidthTransition(value) }
    override fun textContentHaloColorTransition(value: StyleTransition) { symbol.textHaloColorTransition(value) }
    override fun textContentHaloBlurTransition(value: StyleTransition) { symbol.textHaloBlurTransition(value) }
    /**
     * Sets iconImage; the image id has to be in the style for the icon to draw.
     */
    override fun image(value: Expression) { symbol.iconImage(value) }
    override fun imageAnchor(value: Expression) { symbol.iconAnchor(value) }
    override fun imageEmissiveStrength(value: Expression) { symbol.iconEmissiveStrength(value) }
    override fun imageRotate(value: Expression) { symbol.iconRotate(value) }
    override fun imageOffset(value: Expression) { symbol.iconOffset(value) }
    override fun imageOpacity(value: Expression) { symbol.iconOpacity(value) }
    override fun imageAllowOverlap(value: Boolean) { symbol.iconAllowOverlap(value) }
    override fun imageIgnorePlacement(value: Boolean) { symbol.iconIgnorePlacement(value) }
    override fun imagePadding(value: Double) { symbol.iconPadding(value) }
    override fun imageSize(value: Expression) { symbol.iconSize(value) }
    /**
     * The value must be an IconPitchAlignment, such as those held by IMAGE_PITCH_ALIGNMENT;
     * anything else throws ClassCastException.
     */
    override fun imagePitchAlignment(value: Any) { symbol.iconPitchAlignment(value as IconPitchAlignment) }
    /**
     * The value must be an IconRotationAlignment, such as those held by IMAGE_ROTATION_ALIGNMENT;
     * anything else throws ClassCastException.
     */
    override fun imageRotationAlignment(value: Any) { symbol.iconRotationAlignment(value as IconRotationAlignment) }
    /**
     * The value must be an IconTextFit, such as one of the IMAGE_TEXT_FIT values; anything else
     * throws ClassCastException.
     */
    override fun imageTextFit(value: Any) { symbol.iconTextFit(value as IconTextFit) }
    /**
     * Padding around the text when the icon is fitted to it, as a list of four numbers.
     */
    override fun imageTextFitPadding(value: List<Double>) { symbol.iconTextFitPadding(value) }
    override fun imageTranslateTransition(value: StyleTransition) { symbol.iconTranslateTransition(value) }
    override fun imageOpacityTransition(value: StyleTransition) { symbol.iconOpacityTransition(value) }
    /**
     * Sets symbolSortKey, which orders text and icons of this layer together.
     */
    override fun sortKey(value: Expression) { symbol.symbolSortKey(value) }
    /**
     * The value must be a SymbolPlacement, such as SYMBOL_PLACEMENT_LINE or
     * SYMBOL_PLACEMENT_LINE_CENTER; anything else throws ClassCastException.
     */
    override fun placement(value: Any) { symbol.symbolPlacement(value as SymbolPlacement) }
    override fun spacing(value: Double) { symbol.symbolSpacing(value) }
}

/**
 * Each setter forwards to the raster property of the same meaning.
 */
internal class AndroidRasterLayer(private val raster: SdkRasterLayer) : AndroidMapboxLayer(raster), RasterLayer {
    override fun emissiveStrength(value: Double) { raster.rasterEmissiveStrength(value) }
    override fun brightnessMin(value: Expression) { raster.rasterBrightnessMin(value) }
    override fun brightnessMinTransition(value: StyleTransition) { raster.rasterBrightnessMinTransition(value) }
    override fun brightnessMax(value: Expression) { raster.rasterBrightnessMax(value) }
    override fun brightnessMaxTransition(value: StyleTransition) { raster.rasterBrightnessMaxTransition(value) }
    override fun contrast(value: Expression) { raster.rasterContrast(value) }
    override fun contrastTransition(value: StyleTransition) { raster.rasterContrastTransition(value) }
    override fun elevation(value: Expression) { raster.rasterElevation(value) }
    override fun elevationTransition(value: StyleTransition) { raster.rasterElevationTransition(value) }
    /**
     * Sets the raster hue rotation.
     */
    override fun hue(value: Expression) { raster.rasterHueRotate(value) }
    override fun hueTransition(value: StyleTransition) { raster.rasterHueRotateTransition(value) }
    /**
     * Sets the raster resampling; the value must be a RasterResampling, and anything else throws
     * ClassCastException.
     */
    override fun interpolation(value: Any) { raster.rasterResampling(value as RasterResampling) }
    override fun saturation(value: Expression) { raster.rasterSaturation(value) }
    override fun saturationTransition(value: StyleTransition) { raster.rasterSaturationTransition(value) }
    override fun opacity(value: Expression) { raster.rasterOpacity(value) }
}
