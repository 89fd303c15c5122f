package com.weather.pangea.mapbox.overlay

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.createOpacityExpression
import com.weather.pangea.mapbox.zoomScale
import com.weather.pangea.mapbox.internal.CIRCLE_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.CIRCLE_PITCH_SCALE
import com.weather.pangea.mapbox.internal.CircleLayer
import com.weather.pangea.mapbox.internal.FillExtrusionLayer
import com.weather.pangea.mapbox.internal.FillLayer
import com.weather.pangea.mapbox.internal.IMAGE_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.IMAGE_ROTATION_ALIGNMENT
import com.weather.pangea.mapbox.internal.LineLayer
import com.weather.pangea.mapbox.internal.SYMBOL_PLACEMENT_LINE
import com.weather.pangea.mapbox.internal.SYMBOL_PLACEMENT_LINE_CENTER
import com.weather.pangea.mapbox.internal.SymbolLayer
import com.weather.pangea.mapbox.internal.TEXT_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.TEXT_ROTATION_ALIGNMENT
import com.weather.pangea.mapbox.internal.get
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.overlay.ShapeType

internal class DataDrivenLayers(
    private val layerGroup: LayerGroup,
    idRoot: String,
    sourceId: String,
    order: List<ShapeType>,
    layerProperties: OverlayLayerProperties,
    initialSlot: String?
) {
    /**
     * Changing the slot pushes the new value to every layer currently in the group, whatever shape
     * order is active.
     */
    internal var slot: String? by PropertyDelegates.onChanged(initialSlot) { newSlot ->
        layerGroup.layers.forEach { layer ->
            layer.slot = newSlot
        }
    }

    /**
     * Every layer reads the same source and gets a distinct id suffix on idRoot, so one overlay
     * can own many layers without id clashes.
     */
    private val polygonPatternLayer: FillLayer =
        createTexturedFillLayer(idRoot + "_polygons_pattern", sourceId, "polygon", initialSlot)
    private val polygonLayer: FillLayer =
        createFillLayer(idRoot + "_polygons", sourceId, "polygon", initialSlot)
    private val polygonStrokeLayer: LineLayer =
        createStrokeLayer(idRoot + "_polygons_stroke", sourceId, "polygon", initialSlot)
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
    private val circleMarkerLayer: CircleLayer =
        createCircleLayer(idRoot + "_circles", sourceId, initialSlot)

    private val imageLayer: SymbolLayer =
        createImageLayer(idRoot + "_images", sourceId, initialSlot)

    private val textLineLayer: SymbolLayer =
        createTextLineLayer(idRoot + "_text_lines", sourceId, initialSlot)
    private val textLayer: SymbolLayer =
        createTextLayer(idRoot + "_text", sourceId, initialSlot)

    /**
     * Layers are bundled by shape type so that addLayers can place a whole bundle at once. Within
     * a bundle, layers are added in the order listed here.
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
    private val circleLayers: LayerGroup = LayerGroup().apply {
        addLayer(circlePathLayer)
        addLayer(circlePathPatternLayer)
        addLayer(circlePathStrokeLayer)
        addLayer(circleMarkerLayer)
    }
    private val imageLayers: LayerGroup = LayerGroup().apply {
        addLayer(imageLayer)
    }
    private val textLayers: LayerGroup = LayerGroup().apply {
        addLayer(textLineLayer)
        addLayer(textLayer)
    }

    /**
     * Properties are set before the layers are added. This way the layers reach the group already
     * configured.
     */
    init {
        updateLayerProperties(layerProperties)
        addLayers(order)
    }

    /**
     * Clearing the group and adding everything again is how the order changes. The bundles
     * themselves are kept, so their properties survive a reorder.
     */
    internal fun reorderLayers(order: List<ShapeType>) {
        layerGroup.clear()
        addLayers(order)
    }

    /**
     * Each call restyles every layer from scratch and ends with a single updateStyle, so settings
     * from a previous call are replaced rather than merged.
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
            width(get("strokeWidth").zoomScale(layerProperties.polygonScale.strokeWidth))
            blur(get("blur").zoomScale(layerProperties.polygonScale.strokeBlur))
        }
        fillExtrusionLayer.apply {
            // Extrusion opacity is a plain number rather than a per-feature expression. Fade-in
            // and fade-out do not apply to it, only the product of extrusionOpacity and
            // layerOpacity. For example, 0.5 times 0.8 gives 0.4.
            opacity(layerProperties.extrusionOpacity * layerProperties.layerOpacity)
        }
        fillExtrusionPatternLayer.apply {
            opacity(layerProperties.extrusionOpacity * layerProperties.layerOpacity)
        }
        lineLayer.apply {
            opacity(createOpacityExpression(layerProperties, "strokeOpacity"))
            cap(layerProperties.lineCap.toMapbox())
            // A null dash array becomes an empty list, which draws a solid line.
            dashArray(layerProperties.lineDashArray ?: emptyList())
            offset(get("lineOffset").zoomScale(layerProperties.lineScale.offset))
            width(get("strokeWidth").zoomScale(layerProperties.lineScale.width))
            blur(get("blur").zoomScale(layerProperties.lineScale.blur))
        }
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
        circlePathStrokeLayer.apply {
            opacity(createOpacityExpression(layerProperties, "strokeOpacity"))
            width(get("strokeWidth").zoomScale(layerProperties.circleScale.stroke))
            blur(get("blur").zoomScale(layerProperties.circleScale.strokeBlur))
        }
        circleMarkerLayer.apply {
            opacity(createOpacityExpression(layerProperties, "fillOpacity"))
            strokeOpacity(createOpacityExpression(layerProperties, "strokeOpacity"))
            // pitchScale true maps to the map setting and false to the viewport setting.
            pitchAlignment(CIRCLE_PITCH_ALIGNMENT.valueFor(layerProperties.pitchAlignment))
            pitchScale(
                if (layerProperties.pitchScale) {
                    CIRCLE_PITCH_SCALE.map
                } else {
                    CIRCLE_PITCH_SCALE.viewport
                }
            )
            // The radius goes through circleRadiusZoomScale, not zoomScale, so a DoubleStepList
            // radius scale is dropped with a warning.
            radius(get("radius").circleRadiusZoomScale(layerProperties.circleScale.radius))
            // The marker blur uses the circle stroke blur scale, the same one used for the circle
            // path stroke.
            blur(get("blur").zoomScale(layerProperties.circleScale.strokeBlur))
            strokeWidth(get("strokeWidth").zoomScale(layerProperties.circleScale.stroke))
        }
        imageLayer.apply {
            imageOpacity(createOpacityExpression(layerProperties, "opacity"))
            // The overlap flag drives both allow-overlap and ignore-placement, for images and text
            // alike. Enabling it lets symbols overlap others and also stops them blocking others.
            imageAllowOverlap(layerProperties.imageOverlapEnabled)
            imagePadding(layerProperties.imageCollisionPadding)
            imageIgnorePlacement(layerProperties.imageOverlapEnabled)
            textContentAllowOverlap(layerProperties.textOverlapEnabled)
            textContentIgnorePlacement(layerProperties.textOverlapEnabled)
            imagePitchAlignment(IMAGE_PITCH_ALIGNMENT.valueFor(layerProperties.pitchAlignment))
            textContentPitchAlignment(TEXT_PITCH_ALIGNMENT.valueFor(layerProperties.pitchAlignment))
            imageRotationAlignment(IMAGE_ROTATION_ALIGNMENT.valueFor(layerProperties.rotationAlignment))
            textContentRotationAlignment(TEXT_ROTATION_ALIGNMENT.valueFor(layerProperties.rotationAlignment))
            imageSize(get("scale").zoomScale(layerProperties.imageScale.scale))
        }
        textLineLayer.apply {
            applyTextProperties(layerProperties)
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
        // Nothing reaches the map until updateStyle runs, so it must stay after all the setters.
        layerGroup.updateStyle()
    }

    /**
     * Combines the layer-wide opacity and fades with the feature's own opacity property named by
     * key.
     */
    private fun createOpacityExpression(layerProperties: OverlayLayerProperties, key: String): Expression =
        layerProperties.layerOpacity.createOpacityExpression(
            fadeIn = layerProperties.layerFadeIn,
            fadeOut = layerProperties.layerFadeOut,
            opacityExpression = get(key)
        )

    /**
     * These settings are shared by textLineLayer and textLayer. The line layer also sets its own
     * placement afterwards.
     */
    private fun SymbolLayer.applyTextProperties(layerProperties: OverlayLayerProperties) {
        imagePadding(layerProperties.textCollisionPadding)
        textContentPadding(layerProperties.textCollisionPadding)
        // Text opacity takes only the layer opacity and fades, with no per-feature property. The
        // background image, in contrast, uses the feature's opacity.
        textContentOpacity(
            layerProperties.layerOpacity.createOpacityExpression(
                fadeIn = layerProperties.layerFadeIn,
                fadeOut = layerProperties.layerFadeOut,
                opacityExpression = null
            )
        )
        imageOpacity(createOpacityExpression(layerProperties, "opacity"))
        textContentAllowOverlap(layerProperties.textOverlapEnabled)
        textContentIgnorePlacement(layerProperties.textOverlapEnabled)
        textContentKeepUpright(layerProperties.textKeepUpright)
        // Line height is a single value from layerProperties, not a feature property, and it is
        // scaled by zoom only.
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
        // The padding is given as top, right, bottom, left, which is the order Mapbox expects for
        // icon text-fit padding.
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
        spacing(layerProperties.textLineRepeat)
        imageSize(get("scale").zoomScale(layerProperties.textScale.backgroundScale))
        textContentSize(get("textSize").zoomScale(layerProperties.textScale.size))
        textContentLetterSpacing(get("letterSpacing").zoomScale(layerProperties.textScale.letterSpacing))
        textContentMaxWidth(get("textMaxWidth").zoomScale(layerProperties.textScale.maximumWidth))
        textContentHaloWidth(get("strokeWidth").zoomScale(layerProperties.textScale.strokeWidth))
    }

    /**
     * Bundles are added in the order of the list. A shape type repeated in the list adds its
     * bundle again, and one left out is not shown at all.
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
