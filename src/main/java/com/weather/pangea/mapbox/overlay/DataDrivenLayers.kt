/*
 * Builds a fixed set of Mapbox layers over one source and styles every feature through data
 * expressions that read its properties. Each layer keeps only the features whose "type" property
 * matches it, and fill, line and extrusion layers also split on whether a pattern key is present.
 * The layers are bundled into one LayerGroup per ShapeType, and the order list decides which
 * bundles are attached to the parent group and in what sequence. updateLayerProperties rewrites
 * the layer-wide settings on every layer and then calls updateStyle once, so a caller changes
 * appearance by passing a new OverlayLayerProperties rather than by touching layers directly.
 */
package com.weather.pangea.mapbox.overlay

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.createOpacityExpression
import com.weather.pangea.mapbox.internal.CIRCLE_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.CIRCLE_PITCH_SCALE
import com.weather.pangea.mapbox.internal.CircleLayer
import com.weather.pangea.mapbox.internal.FillExtrusionLayer
import com.weather.pangea.mapbox.internal.FillLayer
import com.weather.pangea.mapbox.internal.IMAGE_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.IMAGE_ROTATION_ALIGNMENT
import com.weather.pangea.mapbox.internal.IMAGE_TEXT_FIT_BOTH
import com.weather.pangea.mapbox.internal.IMAGE_TEXT_FIT_HEIGHT
import com.weather.pangea.mapbox.internal.IMAGE_TEXT_FIT_NONE
import com.weather.pangea.mapbox.internal.IMAGE_TEXT_FIT_WIDTH
import com.weather.pangea.mapbox.internal.LINE_BUTT_CAP
import com.weather.pangea.mapbox.internal.LINE_ROUND_CAP
import com.weather.pangea.mapbox.internal.LINE_SQUARE_CAP
import com.weather.pangea.mapbox.internal.LineLayer
import com.weather.pangea.mapbox.internal.MapboxTransition
import com.weather.pangea.mapbox.internal.SYMBOL_PLACEMENT_LINE
import com.weather.pangea.mapbox.internal.SYMBOL_PLACEMENT_LINE_CENTER
import com.weather.pangea.mapbox.internal.SymbolLayer
import com.weather.pangea.mapbox.internal.TEXT_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.TEXT_ROTATION_ALIGNMENT
import com.weather.pangea.mapbox.internal.all
import com.weather.pangea.mapbox.internal.eq
import com.weather.pangea.mapbox.internal.get
import com.weather.pangea.mapbox.internal.has
import com.weather.pangea.mapbox.internal.mapboxFactory
import com.weather.pangea.mapbox.internal.not
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.zoomScale
import com.weather.pangea.overlay.ShapeType
import com.weather.pangea.visual.Direction
import com.weather.pangea.visual.LineCap

/**
 * Owns the data-driven layers for one overlay; layer IDs are built from idRoot plus a fixed
 * suffix, so each instance needs a distinct idRoot within the map style.
 */
internal class DataDrivenLayers(
    private val layerGroup: LayerGroup,
    idRoot: String,
    sourceId: String,
    order: List<ShapeType>,
    layerProperties: OverlayLayerProperties,
    initialSlot: String?
) {
    /**
     * Changing the slot pushes the new value to the layers of every shape bundle, including those
     * the active shape order leaves out.
     */
    internal var slot: String? by PropertyDelegates.onChanged(initialSlot) { newSlot ->
        sequenceOf(polygonLayers, lineLayers, circleLayers, imageLayers, textLayers).flatMap { it.layers }.forEach { layer ->
            layer.slot = newSlot
        }
    }

    /**
     * Polygons and circle paths are both drawn with fill layers; they share the source and differ
     * only in the "type" value their filters match ("polygon" vs "circlePath").
     */
    private val polygonPatternLayer: FillLayer =
        createTexturedFillLayer(idRoot + "_polygons_pattern", sourceId, "polygon", initialSlot)
    private val polygonLayer: FillLayer =
        createFillLayer(idRoot + "_polygons", sourceId, "polygon", initialSlot)
    private val polygonStrokeLayer: LineLayer =
        createStrokeLayer(idRoot + "_polygons_stroke", sourceId, "polygon", initialSlot)
    /**
     * Extrusions have their own plain and pattern layers, split on "fillPattern" the same way the
     * flat fills are.
     */
    private val fillExtrusionLayer: FillExtrusionLayer =
        createFillExtrusionLayer(idRoot + "_extrusion", sourceId, initialSlot)
    private val fillExtrusionPatternLayer: FillExtrusionLayer =
        createFillExtrusionPatternLayer(idRoot + "_extrusion_pattern", sourceId, initialSlot)
    private val lineLayer: LineLayer =
        createLineLayer(idRoot + "_lines", sourceId, initialSlot)
    private val linePatternLayer: LineLayer =
        createTexturedLineLayer(idRoot + "_lines_pattern", sourceId, initialSlot)
    private val circlePathPatternLayer: FillLayer =
        createTexturedFillLayer(idRoot + "_circle_paths_pattern", sourceId, "circlePath", initialSlot)
    private val circlePathLayer: FillLayer =
        createFillLayer(idRoot + "_circle_paths", sourceId, "circlePath", initialSlot)
    private val circlePathStrokeLayer: LineLayer =
        createStrokeLayer(idRoot + "_circle_paths_stroke", sourceId, "circlePath", initialSlot)
    /**
     * The circle layer draws point markers; circle shapes drawn as geometry go through the
     * circlePath fill and stroke layers above.
     */
    private val circleMarkerLayer: CircleLayer =
        createCircleLayer(idRoot + "_circles", sourceId, initialSlot)

    private val imageLayer: SymbolLayer =
        createImageLayer(idRoot + "_images", sourceId, initialSlot)

    private val textLineLayer: SymbolLayer =
        createTextLineLayer(idRoot + "_text_lines", sourceId, initialSlot)
    private val textLayer: SymbolLayer =
        createTextLayer(idRoot + "_text", sourceId, initialSlot)

    /**
     * The extrusion layers sit in the polygon bundle, so they follow POLYGON in the order list and
     * are left out when POLYGON is missing from it.
     */
    private val polygonLayers = LayerGroup().apply {
        addLayer(polygonLayer)
        addLayer(polygonPatternLayer)
        addLayer(polygonStrokeLayer)
        addLayer(fillExtrusionLayer)
        addLayer(fillExtrusionPatternLayer)
    }
    private val lineLayers = LayerGroup().apply {
        addLayer(lineLayer)
        addLayer(linePatternLayer)
    }
    /**
     * Circle paths and circle markers travel together, so one CIRCLE entry in the order positions
     * both kinds.
     */
    private val circleLayers: LayerGroup = LayerGroup().apply {
        addLayer(circlePathLayer)
        addLayer(circlePathPatternLayer)
        addLayer(circlePathStrokeLayer)
        addLayer(circleMarkerLayer)
    }
    private val imageLayers: LayerGroup = LayerGroup().apply {
        addLayer(imageLayer)
    }
    /**
     * The text bundle holds the line-placed labels and the point labels, added in that sequence.
     */
    private val textLayers: LayerGroup = LayerGroup().apply {
        addLayer(textLineLayer)
        addLayer(textLayer)
    }

    /**
     * Layer properties are applied before any bundle is attached, so the layers carry their full
     * styling when they enter the parent group.
     */
    init {
        updateLayerProperties(layerProperties)
        addLayers(order)
    }

    /**
     * Clears the whole parent group, not just this instance's bundles, and re-adds only the
     * ShapeTypes listed; a type left out of the list is detached but its layers still receive slot
     * changes. A type listed twice makes addChild run twice with the same bundle.
     */
    internal fun reorderLayers(order: List<ShapeType>) {
        layerGroup.clear()
        addLayers(order)
    }

    /**
     * Every call sets all layer-wide values again, whatever changed; per-feature values come from
     * the get expressions set when the layers were created.
     */
    internal fun updateLayerProperties(layerProperties: OverlayLayerProperties) {
        polygonPatternLayer.apply {
            opacity(createOpacityExpression(layerProperties, "fillOpacity"))
        }
        polygonLayer.apply {
            opacity(createOpacityExpression(layerProperties, "fillOpacity"))
        }
        polygonStrokeLayer.apply {
            opacity(createOpacityExpression(layerProperties, "strokeOpacity"))
            // The feature's own strokeWidth is passed through zoomScale with the polygon scale
            // factor, so the zoom dependence applies on top of the per-feature value.
            width(get("strokeWidth").zoomScale(layerProperties.polygonScale.strokeWidth))
            blur(get("blur").zoomScale(layerProperties.polygonScale.strokeBlur))
        }
        fillExtrusionLayer.apply {
            // Extrusion opacity is a plain product with no fade or per-feature key, e.g.
            // extrusionOpacity 0.5 and layerOpacity 0.8 give 0.4 for every extrusion.
            opacity(layerProperties.extrusionOpacity * layerProperties.layerOpacity)
        }
        fillExtrusionPatternLayer.apply {
            opacity(layerProperties.extrusionOpacity * layerProperties.layerOpacity)
        }
        lineLayer.apply {
            opacity(createOpacityExpression(layerProperties, "strokeOpacity"))
            cap(layerProperties.lineCap.toMapbox())
            // A null dash array is sent as an empty list, which clears any dash set before.
            dashArray(layerProperties.lineDashArray ?: emptyList())
            offset(get("lineOffset").zoomScale(layerProperties.lineScale.offset))
            width(get("strokeWidth").zoomScale(layerProperties.lineScale.width))
            blur(get("blur").zoomScale(layerProperties.lineScale.blur))
        }
        // Mirrors lineLayer so that patterned and plain lines differ only in their texture.
        linePatternLayer.apply {
            opacity(createOpacityExpression(layerProperties, "strokeOpacity"))
            cap(layerProperties.lineCap.toMapbox())
            dashArray(layerProperties.lineDashArray ?: emptyList())
            offset(get("lineOffset").zoomScale(layerProperties.lineScale.offset))
            width(get("strokeWidth").zoomScale(layerProperties.lineScale.width))
            blur(get("blur").zoomScale(layerProperties.lineScale.blur))
        }
        circlePathPatternLayer.apply {
            opacity(createOpacityExpression(layerProperties, "fillOpacity"))
        }
        circlePathLayer.apply {
            opacity(createOpacityExpression(layerProperties, "fillOpacity"))
        }
        // Circle-path strokes use the circle scale, not the polygon scale, even though they share
        // the polygon stroke layer builder.
        circlePathStrokeLayer.apply {
            opacity(createOpacityExpression(layerProperties, "strokeOpacity"))
            width(get("strokeWidth").zoomScale(layerProperties.circleScale.stroke))
            blur(get("blur").zoomScale(layerProperties.circleScale.strokeBlur))
        }
        circleMarkerLayer.apply {
            opacity(createOpacityExpression(layerProperties, "fillOpacity"))
            strokeOpacity(createOpacityExpression(layerProperties, "strokeOpacity"))
            // pitchScale true maps to CIRCLE_PITCH_SCALE.map and false to
            // CIRCLE_PITCH_SCALE.viewport.
            pitchAlignment(CIRCLE_PITCH_ALIGNMENT.valueFor(layerProperties.pitchAlignment))
            pitchScale(
                if (layerProperties.pitchScale) {
                    CIRCLE_PITCH_SCALE.map
                } else {
                    CIRCLE_PITCH_SCALE.viewport
                }
            )
            // Uses circleRadiusZoomScale instead of zoomScale: when circleScale.radius is a
            // DoubleStepList it logs a warning and the radius stays the unscaled feature value.
            radius(get("radius").circleRadiusZoomScale(layerProperties.circleScale.radius))
            // Marker blur and stroke width use the circle stroke factors, the same ones applied to
            // circle-path strokes.
            blur(get("blur").zoomScale(layerProperties.circleScale.strokeBlur))
            strokeWidth(get("strokeWidth").zoomScale(layerProperties.circleScale.stroke))
        }
        // Image flags follow imageOverlapEnabled while the text flags of this layer follow
        // textOverlapEnabled; these replace the fixed true values set for text when the layer was
        // created.
        imageLayer.apply {
            imageOpacity(createOpacityExpression(layerProperties, "opacity"))
            imageAllowOverlap(layerProperties.imageOverlapEnabled)
            imagePadding(layerProperties.imageCollisionPadding)
            imageIgnorePlacement(layerProperties.imageOverlapEnabled)
            textContentAllowOverlap(layerProperties.textOverlapEnabled)
            textContentIgnorePlacement(layerProperties.textOverlapEnabled)
            imagePitchAlignment(IMAGE_PITCH_ALIGNMENT.valueFor(layerProperties.pitchAlignment))
            textContentPitchAlignment(TEXT_PITCH_ALIGNMENT.valueFor(layerProperties.pitchAlignment))
            imageRotationAlignment(IMAGE_ROTATION_ALIGNMENT.valueFor(layerProperties.rotationAlignment))
            textContentRotationAlignment(TEXT_ROTATION_ALIGNMENT.valueFor(layerProperties.rotationAlignment))
            // The feature's "scale" property sets the image size, scaled by zoom.
            imageSize(get("scale").zoomScale(layerProperties.imageScale.scale))
        }
        textLineLayer.apply {
            applyTextProperties(layerProperties)
            // Replaces the SYMBOL_PLACEMENT_LINE set at creation on every update, so
            // textLineCentered switches between centered and repeated placement along the line.
            placement(
                if (layerProperties.textLineCentered) {
                    SYMBOL_PLACEMENT_LINE_CENTER
                } else {
                    SYMBOL_PLACEMENT_LINE
                }
            )
        }
        textLayer.apply {
            applyTextProperties(layerProperties)
        }
        // Called once after all layers are changed, so the style is refreshed in one pass.
        layerGroup.updateStyle()
    }

    /**
     * Combines layer opacity and fade values with the feature's own opacity read from the given
     * key.
     */
    private fun createOpacityExpression(layerProperties: OverlayLayerProperties, key: String): Expression =
        createOpacityExpression(
            layerProperties.layerOpacity,
            layerProperties.layerFadeIn,
            layerProperties.layerFadeOut,
            get(key)
        )

    /**
     * Text layers draw an optional background image behind each label, so most settings come in
     * image/text pairs. Label opacity takes no feature key and depends only on layer opacity and
     * fades, while the background reads the feature's "opacity". Both image and text overlap
     * follow textOverlapEnabled, so a label and its background are placed or dropped together.
     */
    private fun SymbolLayer.applyTextProperties(layerProperties: OverlayLayerProperties) {
        imagePadding(layerProperties.textCollisionPadding)
        textContentPadding(layerProperties.textCollisionPadding)
        textContentOpacity(
            createOpacityExpression(
                layerProperties.layerOpacity,
                layerProperties.layerFadeIn,
                layerProperties.layerFadeOut,
                null
            )
        )
        imageOpacity(createOpacityExpression(layerProperties, "opacity"))
        textContentAllowOverlap(layerProperties.textOverlapEnabled)
        textContentIgnorePlacement(layerProperties.textOverlapEnabled)
        textContentKeepUpright(layerProperties.textKeepUpright)
        // Line height is one literal for the whole layer, not a feature property, and only varies
        // with zoom.
        textContentLineHeight(
            layerProperties.textLineHeight.toLiteral()
                .zoomScale(layerProperties.textScale.lineHeight)
        )
        imageAllowOverlap(layerProperties.textOverlapEnabled)
        imageIgnorePlacement(layerProperties.textOverlapEnabled)
        imagePitchAlignment(IMAGE_PITCH_ALIGNMENT.valueFor(layerProperties.pitchAlignment))
        textContentPitchAlignment(TEXT_PITCH_ALIGNMENT.valueFor(layerProperties.pitchAlignment))
        imageRotationAlignment(IMAGE_ROTATION_ALIGNMENT.valueFor(layerProperties.rotationAlignment))
        textContentRotationAlignment(TEXT_ROTATION_ALIGNMENT.valueFor(layerProperties.rotationAlignment))
        imageTextFit(layerProperties.textFit.toMapbox())
        // Padding is listed as top, right, bottom, left, the order Mapbox expects for
        // icon-text-fit padding.
        imageTextFitPadding(
            layerProperties.textBackgroundPadding.let {
                listOf(
                    it.top,
                    it.right,
                    it.bottom,
                    it.left
                )
            }
        )
        // Symbol spacing only takes effect for line placement, so it sets how often a label
        // repeats on textLineLayer.
        spacing(layerProperties.textLineRepeat)
        imageSize(get("scale").zoomScale(layerProperties.textScale.backgroundScale))
        textContentSize(get("textSize").zoomScale(layerProperties.textScale.size))
        textContentLetterSpacing(get("letterSpacing").zoomScale(layerProperties.textScale.letterSpacing))
        textContentMaxWidth(get("textMaxWidth").zoomScale(layerProperties.textScale.maximumWidth))
        textContentHaloWidth(get("strokeWidth").zoomScale(layerProperties.textScale.strokeWidth))
    }

    /**
     * Each ShapeType maps to exactly one bundle; the exhaustive when will fail to compile if a new
     * ShapeType is added without a bundle here.
     */
    private fun addLayers(order: List<ShapeType>) {
        order.forEach { shapeType ->
            when (shapeType) {
                ShapeType.POLYGON -> layerGroup.addChild(polygonLayers)
                ShapeType.LINE -> layerGroup.addChild(lineLayers)
                ShapeType.CIRCLE -> layerGroup.addChild(circleLayers)
                ShapeType.IMAGE -> layerGroup.addChild(imageLayers)
                ShapeType.TEXT -> layerGroup.addChild(textLayers)
            }
        }
    }
}

/**
 *   Data-driven layers are layers that expect that data provided would be interpreted to style
 *   the layer.  For example, line strings with a line appearance or text labels for text layers.
 *
 *   Each call to createX() takes a [layerId] layer ID, a [sourceId] source, and a [slot] slot ID and creates
 *   and returns the specified layer instance.
 *
 *   To avoid duplicate Mapbox code the layers of the same type share much of their code and take
 *   a lambda to customize the layer.
 *
 *   Transitions are set to zero duration and delay so that when data is swapped there is no attempt to transition.
 */

internal fun createCircleLayer(
    layerId: String,
    sourceId: String,
    slot: String?
): com.weather.pangea.mapbox.internal.CircleLayer =
    mapboxFactory.createCircleLayer(layerId, sourceId).also { layer ->
        layer.slot = slot
        // Emissive strength 1.0 keeps marker colours unaffected by map lighting; the other
        // builders set the same value.
        layer.emissiveStrength(1.0)
        layer.strokeColor(get("strokeColor"))
        layer.color(get("fillColor"))
        layer.sortKey(get("sort"))
        val transition = MapboxTransition(0L, 0L)
        layer.blurTransition(transition)
        layer.strokeColorTransition(transition)
        layer.strokeWidthTransition(transition)
        layer.strokeOpacityTransition(transition)
        layer.colorTransition(transition)
        layer.opacityTransition(transition)
        layer.radiusTransition(transition)
        // Only features whose "type" is "circle" reach this layer; circle paths use "circlePath".
        layer.setFilter(eq("type", "circle"))
    }

/**
 * Point labels match "text"; line-placed labels use a separate type so each feature goes to one of
 * the two label layers.
 */
internal fun createTextLayer(
    layerId: String,
    sourceId: String,
    slot: String?
): SymbolLayer =
    createBasicTextLayer(layerId, sourceId, slot) { layer ->
        layer.setFilter(eq("type", "text"))
    }

/**
 * The placement set here is only the starting value; updateLayerProperties may switch it to
 * line-center.
 */
internal fun createTextLineLayer(
    layerId: String,
    sourceId: String,
    slot: String?
): SymbolLayer =
    createBasicTextLayer(layerId, sourceId, slot) { layer ->
        layer.placement(SYMBOL_PLACEMENT_LINE)
        layer.setFilter(eq("type", "textLine"))
    }

/**
 * Builds a symbol layer carrying both a label and a background image, each styled from its own
 * feature keys (for example "anchor" for text, "backgroundAnchor" for the image). customize runs
 * after every shared setting so it can override any of them and add the filter.
 */
private fun createBasicTextLayer(
    layerId: String,
    sourceId: String,
    slot: String?,
    customize: (SymbolLayer) -> Unit
): SymbolLayer {
    val result = mapboxFactory.createSymbolLayer(layerId, sourceId)
    result.slot = slot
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

    // The background image comes from the feature's "image" key, the same key the image layer
    // uses; the two layers read different anchor, rotation and offset keys.
    result.image(get("image"))
    result.imageAnchor(get("backgroundAnchor"))
    result.imageEmissiveStrength(toLiteral(1.0))
    result.imageRotate(get("backgroundRotation"))
    result.imageOffset(get("backgroundOffset"))

    val transition = MapboxTransition(0L, 0L)
    result.textContentTranslateTransition(transition)
    result.textContentOpacityTransition(transition)
    result.textContentColorTransition(transition)
    result.textContentHaloWidthTransition(transition)
    result.textContentHaloColorTransition(transition)
    result.textContentHaloBlurTransition(transition)
    result.imageTranslateTransition(transition)
    result.imageOpacityTransition(transition)

    customize(result)

    return result
}

/**
 * Draws standalone images with anchor, rotation and offset read from the same keys that labels use
 * for their text.
 */
internal fun createImageLayer(
    layerId: String,
    sourceId: String,
    slot: String?
): SymbolLayer =
    mapboxFactory.createSymbolLayer(layerId, sourceId).also { layer ->
        layer.slot = slot
        layer.image(get("image"))
        layer.imageAnchor(get("anchor"))
        layer.imageEmissiveStrength(toLiteral(1.0))
        layer.imageRotate(get("rotation"))
        layer.imageOffset(get("offset"))
        layer.sortKey(get("sort"))
        val transition = MapboxTransition(0L, 0L)
        layer.imageTranslateTransition(transition)
        layer.imageOpacityTransition(transition)

        // Empty literal text, so only the image is shown and it is never hidden by text placement
        layer.text(toLiteral(value = ""))
        // These fixed text flags are overwritten by textOverlapEnabled on each
        // updateLayerProperties call; textContentOptional stays true.
        layer.textContentAllowOverlap(overlap = true)
        layer.textContentEmissiveStrength(toLiteral(1.0))
        layer.textContentIgnorePlacement(ignore = true)
        layer.textContentOptional(optional = true)

        layer.setFilter(eq("type", "image"))
    }

/**
 * Together with the textured variant, the filters split every "line" feature into exactly one
 * layer: plain when "linePattern" is absent, textured when present.
 */
internal fun createLineLayer(
    layerId: String,
    sourceId: String,
    slot: String?
): com.weather.pangea.mapbox.internal.LineLayer =
    createBasicLineLayer(layerId, sourceId, slot) { layer ->
        layer.setFilter(all(eq("type", "line"), not(has("linePattern"))))
    }

internal fun createTexturedLineLayer(
    layerId: String,
    sourceId: String,
    slot: String?
): com.weather.pangea.mapbox.internal.LineLayer =
    createBasicLineLayer(layerId, sourceId, slot) { layer ->
        layer.pattern(get("linePattern"))
        // A feature with "linePattern" is drawn only here, with the texture named by that
        // property.
        layer.setFilter(all(eq("type", "line"), has("linePattern")))
    }

/**
 * Shared line setup: colour, join and sort order come from feature properties; width, offset,
 * blur, cap and dash come later from updateLayerProperties.
 */
private fun createBasicLineLayer(
    layerId: String,
    sourceId: String,
    slot: String?,
    customize: (com.weather.pangea.mapbox.internal.LineLayer) -> Unit
): com.weather.pangea.mapbox.internal.LineLayer =
    mapboxFactory
        .createLineLayer(layerId, sourceId)
        .also { layer ->
            layer.slot = slot
            layer.color(get("strokeColor"))
            layer.emissiveStrength(1.0)
            layer.join(get("lineJoin"))
            layer.sortKey(get("sort"))
            val transition = MapboxTransition(0L, 0L)
            layer.blurTransition(transition)
            layer.colorTransition(transition)
            layer.offsetTransition(transition)
            layer.opacityTransition(transition)
            layer.widthTransition(transition)
            customize(layer)
        }

/**
 * Stroke outlines for fills filter on type only, with no pattern check, so patterned and plain
 * fills get the same outline.
 */
internal fun createStrokeLayer(
    layerId: String,
    sourceId: String,
    type: String,
    slot: String?
): com.weather.pangea.mapbox.internal.LineLayer =
    mapboxFactory
        .createLineLayer(layerId, sourceId)
        .also { layer ->
            layer.slot = slot
            layer.color(get("strokeColor"))
            layer.emissiveStrength(1.0)
            layer.sortKey(get("sort"))
            // The join is a fixed literal here, while plain line features read theirs from
            // "lineJoin".
            layer.join(toLiteral(value = "none"))
            val transition = MapboxTransition(0L, 0L)
            layer.blurTransition(transition)
            layer.colorTransition(transition)
            layer.offsetTransition(transition)
            layer.opacityTransition(transition)
            layer.widthTransition(transition)
            layer.setFilter(eq("type", type))
        }

/**
 * Complementary to the textured fill: a feature of the given type goes here only when it has no
 * "fillPattern".
 */
internal fun createFillLayer(
    layerId: String,
    sourceId: String,
    type: String,
    slot: String?
): FillLayer =
    createBasicFillLayer(layerId, sourceId, slot) { layer ->
        layer.setFilter(all(eq("type", type), not(has("fillPattern"))))
    }

internal fun createTexturedFillLayer(
    layerId: String,
    sourceId: String,
    type: String,
    slot: String?
): FillLayer =
    createBasicFillLayer(layerId, sourceId, slot) { layer ->
        layer.pattern(get("fillPattern"))
        // The texture name comes from the feature's "fillPattern" property, the same key that
        // keeps the feature out of the plain layer.
        layer.setFilter(all(eq("type", type), has("fillPattern")))
    }

/**
 * Shared fill setup; opacity is not set here and comes from updateLayerProperties.
 */
private fun createBasicFillLayer(
    layerId: String,
    sourceId: String,
    slot: String?,
    customize: (FillLayer) -> Unit
): FillLayer =
    mapboxFactory.createFillLayer(layerId, sourceId).also { layer ->
        layer.slot = slot
        layer.color(get("fillColor"))
        layer.emissiveStrength(1.0)
        layer.sortKey(get("sort"))
        val transition = MapboxTransition(0L, 0L)
        layer.colorTransition(transition)
        layer.opacityTransition(transition)
        customize(layer)
    }

/**
 * Extrusions use the fixed "extrusion" type and split on "fillPattern" like flat fills.
 */
internal fun createFillExtrusionLayer(
    layerId: String,
    sourceId: String,
    slot: String?
): FillExtrusionLayer =
    createBasicFillExtrusionLayer(layerId, sourceId, slot) { layer ->
        layer.setFilter(all(eq("type", "extrusion"), not(has("fillPattern"))))
    }

internal fun createFillExtrusionPatternLayer(
    layerId: String,
    sourceId: String,
    slot: String?
): FillExtrusionLayer =
    createBasicFillExtrusionLayer(layerId, sourceId, slot) { layer ->
        layer.pattern(get("fillPattern"))
        layer.setFilter(all(eq("type", "extrusion"), has("fillPattern")))
    }

/**
 * Base and height are read from each feature, so extrusion geometry is entirely data-driven;
 * unlike the other builders no sort key is set.
 */
private fun createBasicFillExtrusionLayer(
    layerId: String,
    sourceId: String,
    slot: String?,
    customize: (FillExtrusionLayer) -> Unit
): FillExtrusionLayer =
    mapboxFactory.createFillExtrusionLayer(layerId, sourceId).also { layer ->
        layer.slot = slot
        layer.base(get("base"))
        layer.height(get("height"))
        layer.color(get("fillColor"))
        layer.emissiveStrength(1.0)
        val transition = MapboxTransition(0L, 0L)
        layer.baseTransition(transition)
        layer.heightTransition(transition)
        layer.colorTransition(transition)
        layer.opacityTransition(transition)
        customize(layer)
    }

/**
 * Converts the overlay cap to the Mapbox cap constant used by both line layers.
 */
fun LineCap.toMapbox(): Any =
    when (this) {
        LineCap.BUTT -> LINE_BUTT_CAP
        LineCap.ROUND -> LINE_ROUND_CAP
        LineCap.SQUARE -> LINE_SQUARE_CAP
    }

/**
 * HORIZONTAL maps to fitting the background to text width and VERTICAL to text height; NONE turns
 * fitting off.
 */
fun Direction.toMapbox(): Any =
    when (this) {
        Direction.BOTH -> IMAGE_TEXT_FIT_BOTH
        Direction.HORIZONTAL -> IMAGE_TEXT_FIT_WIDTH
        Direction.VERTICAL -> IMAGE_TEXT_FIT_HEIGHT
        Direction.NONE -> IMAGE_TEXT_FIT_NONE
    }
