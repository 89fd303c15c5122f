package com.weather.pangea.mapbox.overlay

import com.weather.pangea.mapbox.internal.CircleLayer
import com.weather.pangea.mapbox.internal.FillExtrusionLayer
import com.weather.pangea.mapbox.internal.FillLayer
import com.weather.pangea.mapbox.internal.LineLayer
import com.weather.pangea.mapbox.internal.SymbolLayer
import com.weather.pangea.mapbox.internal.LINE_BUTT_CAP
import com.weather.pangea.mapbox.internal.LINE_ROUND_CAP
import com.weather.pangea.mapbox.internal.LINE_SQUARE_CAP
import com.weather.pangea.mapbox.internal.IMAGE_TEXT_FIT_BOTH
import com.weather.pangea.mapbox.internal.IMAGE_TEXT_FIT_WIDTH
import com.weather.pangea.mapbox.internal.IMAGE_TEXT_FIT_HEIGHT
import com.weather.pangea.mapbox.internal.IMAGE_TEXT_FIT_NONE
import com.weather.pangea.mapbox.internal.SYMBOL_PLACEMENT_LINE
import com.weather.pangea.mapbox.internal.mapboxFactory
import com.weather.pangea.mapbox.internal.MapboxTransition
import com.weather.pangea.mapbox.internal.get
import com.weather.pangea.mapbox.internal.eq
import com.weather.pangea.mapbox.internal.all
import com.weather.pangea.mapbox.internal.not
import com.weather.pangea.mapbox.internal.has
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.visual.Direction
import com.weather.pangea.visual.LineCap

/**
 *   Data-driven layers are layers that expect that data provided would be interpreted to style
 *   the layer.  For example, line strings with a line appearance or text labels for text layers.
 *
 *   Each call to createX() takes a [sourceId] source, [sourceLayer] source layer, and a [slot] slot ID and creates
 *   and returns the specified layer instance.
 *
 *   To avoid duplicate Mapbox code the layers of the same type share much of their code and take
 *   a lambda to customize the layer.
 *
 *   Transitions are set to zero duration and delay so that when data is swapped there is no attempt to transition.
 */

internal fun createCircleLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String
): com.weather.pangea.mapbox.internal.CircleLayer =
    mapboxFactory.createCircleLayer(sourceId, sourceLayer).also { layer ->
        layer.setSlot(slot)
        // Full emissive strength keeps the colors given by the data from being shaded by scene
        // lighting. The other layers set the same value.
        layer.emissiveStrength(1.0)
        layer.strokeColor(get("strokeColor"))
        layer.color(get("fillColor"))
        // Sort order within the layer comes from each feature's "sort" property. Every layer in
        // this file reads the same key.
        layer.sortKey(get("sort"))
        // Zero duration and zero delay, so a data swap redraws in place with no animation. The
        // same instance is shared by every property below.
        val transition = MapboxTransition(0L, 0L)
        layer.blurTransition(transition)
        layer.strokeColorTransition(transition)
        layer.strokeWidthTransition(transition)
        layer.strokeOpacityTransition(transition)
        layer.colorTransition(transition)
        layer.opacityTransition(transition)
        layer.radiusTransition(transition)
        layer.setFilter(eq("type", "circle"))
    }

internal fun createTextLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String
): SymbolLayer =
    createBasicTextLayer(sourceId, sourceLayer, slot) { layer ->
        layer.setFilter(eq("type", "text"))
    }

internal fun createTextLineLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String
): SymbolLayer =
    createBasicTextLayer(sourceId, sourceLayer, slot) { layer ->
        layer.placement(SYMBOL_PLACEMENT_LINE)
        layer.setFilter(eq("type", "textLine"))
    }

private fun createBasicTextLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String,
    customize: (SymbolLayer) -> Unit
): SymbolLayer {
    val result = mapboxFactory.createSymbolLayer(sourceId, sourceLayer)
    result.setSlot(slot)
    result.text(get("text"))
    result.textContentAnchor(get("anchor"))
    result.textContentColor(get("fillColor"))
    result.textContentEmissiveStrength(toLiteral(1.0))
    result.textContentHaloColor(get("strokeColor"))
    result.textContentHaloBlur(get("blur"))
    result.textContentJustify(get("alignment"))
    result.textContentOffset(get("offset"))
    result.textContentRotate(get("rotation"))
    result.textContentFont(get("font"))
    result.sortKey(get("sort"))

    // The background image is styled from its own "background*" properties, so it can be anchored,
    // rotated and offset separately from the text.
    result.image(get("image"))
    result.imageAnchor(get("backgroundAnchor"))
    result.imageEmissiveStrength(toLiteral(1.0))
    result.imageRotate(get("backgroundRotation"))
    result.imageOffset(get("backgroundOffset"))

    // Zero duration and zero delay on both text and image paint, so swapped labels never fade or
    // slide.
    val transition = MapboxTransition(0L, 0L)
    result.textContentTranslateTransition(transition)
    result.textContentOpacityTransition(transition)
    result.textContentColorTransition(transition)
    result.textContentHaloWidthTransition(transition)
    result.textContentHaloColorTransition(transition)
    result.textContentHaloBlurTransition(transition)
    result.imageTranslateTransition(transition)
    result.imageOpacityTransition(transition)

    // Runs after the shared setup, so a customizer may add a filter or placement, or override any
    // property set above.
    customize(result)

    return result
}

internal fun createImageLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String
): SymbolLayer =
    mapboxFactory.createSymbolLayer(sourceId, sourceLayer).also { layer ->
        layer.setSlot(slot)
        layer.image(get("image"))
        layer.imageAnchor(get("anchor"))
        layer.imageEmissiveStrength(toLiteral(1.0))
        layer.imageRotate(get("rotation"))
        layer.imageOffset(get("offset"))
        layer.sortKey(get("sort"))
        // Zero duration and zero delay keep image moves and opacity changes instant on data swaps.
        val transition = MapboxTransition(0L, 0L)
        layer.imageTranslateTransition(transition)
        layer.imageOpacityTransition(transition)

        // Empty literal text, so only the image is shown and it is never hidden by text placement
        layer.text(toLiteral(value = ""))
        layer.textContentAllowOverlap(overlap = true)
        layer.textContentEmissiveStrength(toLiteral(1.0))
        layer.textContentIgnorePlacement(ignore = true)
        layer.textContentOptional(optional = true)

        layer.setFilter(eq("type", "image"))
    }

internal fun createLineLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String
): com.weather.pangea.mapbox.internal.LineLayer =
    createBasicLineLayer(sourceId, sourceLayer, slot) { layer ->
        layer.setFilter(all(eq("type", "line"), not(has("linePattern"))))
    }

/**
 * Pairs with createLineLayer. Both match "type" == "line", and the has/not-has "linePattern" split
 * gives each line feature exactly one of the two layers. Changing one filter without the other
 * would draw a line twice or not at all.
 */
internal fun createTexturedLineLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String
): com.weather.pangea.mapbox.internal.LineLayer =
    createBasicLineLayer(sourceId, sourceLayer, slot) { layer ->
        layer.pattern(get("linePattern"))
        layer.setFilter(all(eq("type", "line"), has("linePattern")))
    }

private fun createBasicLineLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String,
    customize: (com.weather.pangea.mapbox.internal.LineLayer) -> Unit
): com.weather.pangea.mapbox.internal.LineLayer =
    mapboxFactory
        .createLineLayer(sourceId, sourceLayer)
        .also { layer ->
            layer.setSlot(slot)
            layer.color(get("strokeColor"))
            layer.emissiveStrength(1.0)
            layer.join(get("lineJoin"))
            layer.sortKey(get("sort"))
            // Zero duration and zero delay, shared by both plain and textured lines.
            val transition = MapboxTransition(0L, 0L)
            layer.blurTransition(transition)
            layer.colorTransition(transition)
            layer.offsetTransition(transition)
            layer.opacityTransition(transition)
            layer.widthTransition(transition)
            // Applied last so each variant's filter and pattern are set on the fully configured
            // layer.
            customize(layer)
        }

internal fun createStrokeLayer(
    sourceId: String,
    sourceLayer: String,
    type: String,
    slot: String
): com.weather.pangea.mapbox.internal.LineLayer =
    mapboxFactory
        .createLineLayer(sourceId, sourceLayer)
        .also { layer ->
            layer.setSlot(slot)
            layer.color(get("strokeColor"))
            layer.emissiveStrength(1.0)
            layer.sortKey(get("sort"))
            // Unlike createBasicLineLayer, the join here is a fixed literal and is never read from
            // the feature's "lineJoin" property.
            layer.join(toLiteral(value = "none"))
            // Zero duration and zero delay, matching the other line layers.
            val transition = MapboxTransition(0L, 0L)
            layer.blurTransition(transition)
            layer.colorTransition(transition)
            layer.offsetTransition(transition)
            layer.opacityTransition(transition)
            layer.widthTransition(transition)
            // The filter value is the caller's [type], so one stroke layer can be built per
            // feature type that needs an outline.
            layer.setFilter(eq("type", type))
        }

internal fun createFillLayer(
    sourceId: String,
    sourceLayer: String,
    type: String,
    slot: String
): FillLayer =
    createBasicFillLayer(sourceId, sourceLayer, slot) { layer ->
        layer.setFilter(all(eq("type", type), not(has("fillPattern"))))
    }

/**
 * Same split as the plain fill layer, keyed on "fillPattern". For a given [type], a feature lands
 * in exactly one of the two layers.
 */
internal fun createTexturedFillLayer(
    sourceId: String,
    sourceLayer: String,
    type: String,
    slot: String
): FillLayer =
    createBasicFillLayer(sourceId, sourceLayer, slot) { layer ->
        layer.pattern(get("fillPattern"))
        layer.setFilter(all(eq("type", type), has("fillPattern")))
    }

private fun createBasicFillLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String,
    customize: (FillLayer) -> Unit
): FillLayer =
    mapboxFactory.createFillLayer(sourceId, sourceLayer).also { layer ->
        layer.setSlot(slot)
        layer.color(get("fillColor"))
        layer.emissiveStrength(1.0)
        layer.sortKey(get("sort"))
        // Zero duration and zero delay, shared by both plain and textured fills.
        val transition = MapboxTransition(0L, 0L)
        layer.colorTransition(transition)
        layer.opacityTransition(transition)
        // Applied last so the variant's filter and pattern sit on top of the shared fill setup.
        customize(layer)
    }

internal fun createFillExtrusionLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String
): FillExtrusionLayer =
    createBasicFillExtrusionLayer(sourceId, sourceLayer, slot) { layer ->
        layer.setFilter(all(eq("type", "extrusion"), not(has("fillPattern"))))
    }

/**
 * Complements createFillExtrusionLayer on "fillPattern", so each "extrusion" feature is rendered
 * by only one of the pair.
 */
internal fun createFillExtrusionPatternLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String
): FillExtrusionLayer =
    createBasicFillExtrusionLayer(sourceId, sourceLayer, slot) { layer ->
        layer.pattern(get("fillPattern"))
        layer.setFilter(all(eq("type", "extrusion"), has("fillPattern")))
    }

private fun createBasicFillExtrusionLayer(
    sourceId: String,
    sourceLayer: String,
    slot: String,
    customize: (FillExtrusionLayer) -> Unit
): FillExtrusionLayer =
    mapboxFactory.createFillExtrusionLayer(sourceId, sourceLayer).also { layer ->
        layer.setSlot(slot)
        layer.base(get("base"))
        layer.height(get("height"))
        layer.color(get("fillColor"))
        layer.emissiveStrength(1.0)
        // Zero duration and zero delay. Base and height are included so extruded shapes do not
        // grow in animation when data changes.
        val transition = MapboxTransition(0L, 0L)
        layer.baseTransition(transition)
        layer.heightTransition(transition)
        layer.colorTransition(transition)
        layer.opacityTransition(transition)
        // Applied last so the variant's filter and pattern sit on top of the shared extrusion
        // setup.
        customize(layer)
    }

/**
 * Maps each pangea cap to the matching Mapbox line-cap constant. The when is exhaustive over the
 * enum.
 */
fun LineCap.toMapbox(): Any =
    when (this) {
        LineCap.BUTT -> LINE_BUTT_CAP
        LineCap.ROUND -> LINE_ROUND_CAP
        LineCap.SQUARE -> LINE_SQUARE_CAP
    }

/**
 * HORIZONTAL and VERTICAL map to the width and height fit constants. BOTH and NONE map by the same
 * name.
 */
fun Direction.toMapbox(): Any =
    when (this) {
        Direction.BOTH -> IMAGE_TEXT_FIT_BOTH
        Direction.HORIZONTAL -> IMAGE_TEXT_FIT_WIDTH
        Direction.VERTICAL -> IMAGE_TEXT_FIT_HEIGHT
        Direction.NONE -> IMAGE_TEXT_FIT_NONE
    }
