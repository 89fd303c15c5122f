/*
 * Holds the mutable rendering settings for one overlay layer: opacity and fade ranges, collision,
 * pitch and rotation alignment, per-geometry scales, and line and text details. processOverlay
 * copies line cap and dash pattern from a line style, or fit, padding and line height from a text
 * style, into these fields. Other styles leave the fields unchanged.
 */
package com.weather.pangea.mapbox.overlay

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.Padding
import com.weather.pangea.map.Surface
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.visual.CircleScale
import com.weather.pangea.visual.Direction
import com.weather.pangea.visual.ImageScale
import com.weather.pangea.visual.LineCap
import com.weather.pangea.visual.LineScale
import com.weather.pangea.visual.LineStyle
import com.weather.pangea.visual.PolygonScale
import com.weather.pangea.visual.TextScale
import com.weather.pangea.visual.TextStyle

/**
 * The last six properties have defaults and are changed here only by processOverlay. The others
 * must be given at construction.
 */
internal data class OverlayLayerProperties(
    internal var layerOpacity: Double,
    internal var layerFadeIn: DoubleRange?,
    internal var layerFadeOut: DoubleRange?,
    internal var imageOverlapEnabled: Boolean,
    internal var textOverlapEnabled: Boolean,
    internal var imageCollisionPadding: Double,
    internal var textCollisionPadding: Double,
    internal var pitchAlignment: Surface,
    internal var pitchScale: Boolean,
    internal var rotationAlignment: Surface,
    internal var textKeepUpright: Boolean,
    internal var textLineRepeat: Double,
    internal var textLineCentered: Boolean,
    internal var circleScale: CircleScale,
    internal var lineScale: LineScale,
    internal var imageScale: ImageScale,
    internal var textScale: TextScale,
    internal var polygonScale: PolygonScale,
    internal var extrusionOpacity: Double = 1.0,
    internal var lineCap: LineCap = LineCap.BUTT,
    internal var lineDashArray: List<Double>? = null,
    internal var textFit: Direction = Direction.NONE,
    internal var textBackgroundPadding: Padding = Padding.NONE,
    internal var textLineHeight: Double = 1.2
) {
    /**
     * Reads the overlay's style once. Calling this for several overlays leaves the values from the
     * last matching one.
     */
    internal fun processOverlay(overlay: Overlay) = overlay.style.let { style ->
        if (style is LineStyle) {
            // For example, a dash array of 4 and 2 with width 2 becomes 2.0 and 1.0. A null dash
            // array clears any earlier pattern.
            lineCap = style.cap
            // Dash lengths are stored relative to the line width
            lineDashArray = style.dashArray?.map { it.toDouble() / style.width }
        }
        else if (style is TextStyle) {
            // Fit, padding and line height are all overwritten together, so an earlier text
            // overlay's values don't survive.
            textFit = style.fit
            textBackgroundPadding = style.padding
            textLineHeight = style.lineHeight

        }
    }
}
