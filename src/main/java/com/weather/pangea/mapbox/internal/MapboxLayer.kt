package com.weather.pangea.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.types.StyleTransition

/**
 * A style layer the map library builds: its [identifier], the style [slot] it sits in, and the
 * paint and layout properties of its kind. Values typed Any are the engine's own constants.
 */
internal interface MapboxLayer {
    /**
     * Read-only here. The factory methods take it as layerId when the layer is built.
     */
    val identifier: String
    /**
     * Null means the layer is placed in no slot.
     */
    var slot: String?
    fun setFilter(filter: Expression)
}

/**
 * Setters taking an Expression accept constant, zoom-driven or data-driven values. Each Transition
 * setter sets how a change of that one property animates.
 */
internal interface CircleLayer : MapboxLayer {
    /**
     * Emissive strength takes a plain number here, not an expression.
     */
    fun emissiveStrength(value: Double)
    fun color(value: Expression)
    fun strokeColor(value: Expression)
    fun sortKey(value: Expression)
    fun opacity(value: Expression)
    fun strokeOpacity(value: Expression)
    /**
     * Pitch alignment and pitch scale take the engine's own enum constants, which is why they are
     * typed Any.
     */
    fun pitchAlignment(value: Any)
    fun pitchScale(value: Any)
    fun radius(value: Expression)
    fun blur(value: Expression)
    fun strokeWidth(value: Expression)
    fun blurTransition(value: StyleTransition)
    fun strokeColorTransition(value: StyleTransition)
    fun strokeWidthTransition(value: StyleTransition)
    fun strokeOpacityTransition(value: StyleTransition)
    fun colorTransition(value: StyleTransition)
    fun opacityTransition(value: StyleTransition)
    fun radiusTransition(value: StyleTransition)
}

/**
 * A fill layer has no stroke properties of its own. Only color and opacity can animate their
 * changes.
 */
internal interface FillLayer : MapboxLayer {
    fun emissiveStrength(value: Double)
    fun color(value: Expression)
    fun sortKey(value: Expression)
    fun pattern(value: Expression)
    fun opacity(value: Expression)
    fun colorTransition(value: StyleTransition)
    fun opacityTransition(value: StyleTransition)
}

internal interface FillExtrusionLayer : MapboxLayer {
    fun emissiveStrength(value: Double)
    fun base(value: Expression)
    fun height(value: Expression)
    fun color(value: Expression)
    fun pattern(value: Expression)
    /**
     * Unlike the other opacities, fill-extrusion opacity takes a plain Double, not an expression.
     */
    fun opacity(value: Double)
    fun baseTransition(value: StyleTransition)
    fun heightTransition(value: StyleTransition)
    fun colorTransition(value: StyleTransition)
    fun opacityTransition(value: StyleTransition)
}

/**
 * Most setters take expressions. Cap is an engine constant, and the dash array is a plain list.
 */
internal interface LineLayer : MapboxLayer {
    fun emissiveStrength(value: Double)
    fun color(value: Expression)
    fun join(value: Expression)
    fun sortKey(value: Expression)
    fun pattern(value: Expression)
    fun opacity(value: Expression)
    /**
     * Cap is one of the engine's constants, typed Any.
     */
    fun cap(value: Any)
    /**
     * Alternating dash and gap lengths, given as a plain list rather than an expression.
     */
    fun dashArray(value: List<Double>)
    fun offset(value: Expression)
    fun width(value: Expression)
    fun blur(value: Expression)
    fun blurTransition(value: StyleTransition)
    fun colorTransition(value: StyleTransition)
    fun offsetTransition(value: StyleTransition)
    fun opacityTransition(value: StyleTransition)
    fun widthTransition(value: StyleTransition)
}

/** A layer of texts and images; "textContent" properties are those of the text. */
internal interface SymbolLayer : MapboxLayer {
    /**
     * The text properties below mirror the image ones. Each has its own opacity, offset, rotation
     * and placement flags.
     */
    fun text(value: Expression)
    fun textContentAnchor(value: Expression)
    fun textContentColor(value: Expression)
    fun textContentEmissiveStrength(value: Expression)
    fun textContentHaloColor(value: Expression)
    fun textContentHaloBlur(value: Expression)
    fun textContentHaloWidth(value: Expression)
    fun textContentJustify(value: Expression)
    fun textContentOffset(value: Expression)
    fun textContentRotate(value: Expression)
    fun textContentFont(value: Expression)
    fun textContentSize(value: Expression)
    fun textContentLetterSpacing(value: Expression)
    fun textContentMaxWidth(value: Expression)
    fun textContentLineHeight(value: Expression)
    fun textContentOpacity(value: Expression)
    /**
     * Padding, keep-upright and the overlap and placement flags take plain values, not
     * expressions.
     */
    fun textContentPadding(value: Double)
    fun textContentKeepUpright(value: Boolean)
    fun textContentAllowOverlap(overlap: Boolean)
    fun textContentIgnorePlacement(ignore: Boolean)
    fun textContentOptional(optional: Boolean)
    /**
     * Pitch and rotation alignment take the engine's enum constants.
     */
    fun textContentPitchAlignment(value: Any)
    fun textContentRotationAlignment(value: Any)
    fun textContentTranslateTransition(value: StyleTransition)
    fun textContentOpacityTransition(value: StyleTransition)
    fun textContentColorTransition(value: StyleTransition)
    fun textContentHaloWidthTransition(value: StyleTransition)
    fun textContentHaloColorTransition(value: StyleTransition)
    fun textContentHaloBlurTransition(value: StyleTransition)
    fun image(value: Expression)
    fun imageAnchor(value: Expression)
    fun imageEmissiveStrength(value: Expression)
    fun imageRotate(value: Expression)
    fun imageOffset(value: Expression)
    fun imageOpacity(value: Expression)
    fun imageAllowOverlap(value: Boolean)
    fun imageIgnorePlacement(value: Boolean)
    fun imagePadding(value: Double)
    fun imageSize(value: Expression)
    fun imagePitchAlignment(value: Any)
    fun imageRotationAlignment(value: Any)
    /**
     * Text fit is an engine constant. Its padding is a plain list of the four sides.
     */
    fun imageTextFit(value: Any)
    fun imageTextFitPadding(value: List<Double>)
    fun imageTranslateTransition(value: StyleTransition)
    fun imageOpacityTransition(value: StyleTransition)
    fun sortKey(value: Expression)
    /**
     * Placement is an engine constant. Spacing is a plain number.
     */
    fun placement(value: Any)
    fun spacing(value: Double)
}
