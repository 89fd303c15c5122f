/*
 * Turns a shape layer's overlays into drawn Mapbox features. The overlays given to renderOverlays
 * are filtered by visibility and by the current whole-number zoom, then turned into GeoJSON
 * features that are cached per overlay. The features are written as one FeatureCollection into a
 * GeometrySource, which follows whichever Style is assigned. One DataDrivenLayers set, built on
 * the first non-null style, draws that source inside this adapter's LayerGroup. Subscriptions made
 * in init copy the layer's styling values into a shared OverlayLayerProperties and push each
 * change to the drawn layers once they exist.
 */
package com.weather.pangea.mapbox.overlay

import com.mapbox.maps.Style
import com.weather.pangea.core.Bounds
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.nullableSubscribe
import com.weather.pangea.layer.overlay.ShapeAdapter
import com.weather.pangea.layer.overlay.ShapeLayer
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.LayerNode
import com.weather.pangea.mapbox.MapboxAdapter
import com.weather.pangea.overlay.Overlay
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal class MapboxShapeAdapter(
    val map: AbstractMapboxViewport,
    override val layer: ShapeLayer,
    mainCoroutineContext: CoroutineContext,
) : ShapeAdapter, MapboxAdapter, Disposable {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings. This scope
     * is handed to the GeometrySource and cancelled in dispose.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainCoroutineContext)
    /**
     * Holds every subscription made in init, so that dispose can release them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * While the layers do not exist yet, the slot is only stored, and the mapboxStyle observer
     * passes it in when it creates them.
     */
    override var layerSlot by PropertyDelegates.onChanged<String?>(null) { layers?.slot = it }

    /**
     * Each style gets the GeoJSON source; the data-driven layers that draw it are built once, in
     * the layer group, which puts them into every style the viewport attaches it to.
     */
    override var mapboxStyle: Style? by Delegates.observable<Style?>(null) { _, _, style ->
        source.updateMapboxStyle(style)
        // The layers are built only once, so later style changes, including a change back to null,
        // only retarget the source. The callback reads layerGroup, source and layerProperties,
        // which are declared below; this works because it runs only on assignment, after
        // construction.
        if (style != null && layers == null) {
            layers = DataDrivenLayers(layerGroup, layer.id, source.id, layer.order, layerProperties, layerSlot)
        }
    }

    private val layerGroup = LayerGroup()
    override val layerNode: LayerNode
        get() = layerGroup

    /**
     * Cache of serialized features, keyed by overlay. An entry leaves only through updateOverlay
     * or removeOverlay, which forces a rebuild on the next pass.
     */
    private val overlayMap = mutableMapOf<Overlay, CharSequence>()
    /**
     * The id comes from the layer id; for example, layer "storms" gives "storms_geometries". It is
     * the source id handed to DataDrivenLayers.
     */
    private val source = GeometrySource("${layer.id}_geometries", scope)

    /**
     * The last set passed to renderOverlays. findOverlays also uses it to map queried feature ids
     * back to overlays.
     */
    private var activeOverlays: Collection<Overlay> = emptyList()
    private var layers: DataDrivenLayers? = null
    /**
     * Starts from the layer's current values. The init subscriptions keep it in step, and
     * processOverlay may also change it for each visible overlay.
     */
    private val layerProperties = OverlayLayerProperties(
        layerOpacity = layer.effectiveOpacity,
        layerFadeIn = layer.fadeIn,
        layerFadeOut = layer.fadeOut,
        imageOverlapEnabled = layer.imageOverlapEnabled,
        textOverlapEnabled = layer.textOverlapEnabled,
        imageCollisionPadding = layer.imageCollisionPadding,
        textCollisionPadding = layer.textCollisionPadding,
        pitchAlignment = layer.pitchAlignment,
        pitchScale = layer.pitchScale,
        rotationAlignment = layer.rotationAlignment,
        textKeepUpright = layer.textLineUpright,
        textLineRepeat = layer.textLineRepeat,
        textLineCentered = layer.textLineCentered,
        circleScale = layer.circleScale,
        lineScale = layer.lineScale,
        imageScale = layer.imageScale,
        textScale = layer.textScale,
        polygonScale = layer.polygonScale,
    )

    init {
        // Each subscription below writes one field and then pushes the whole properties object.
        // Before the layers exist the write is only kept, and it takes effect when
        // DataDrivenLayers is created.
        disposables += layer.arranged.subscribe { layers?.reorderLayers(it) }
        disposables += layer.effectiveOpacityChanged.subscribe {
            layerProperties.layerOpacity = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.fadeInChanged.nullableSubscribe {
            layerProperties.layerFadeIn = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.fadeOutChanged.nullableSubscribe {
            layerProperties.layerFadeOut = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.imageOverlapEnabledChanged.subscribe {
            layerProperties.imageOverlapEnabled = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.textOverlapEnabledChanged.subscribe {
            layerProperties.textOverlapEnabled = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.textCollisionPaddingChanged.subscribe {
            layerProperties.textCollisionPadding = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.imageCollisionPaddingChanged.subscribe {
            layerProperties.imageCollisionPadding = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.pitchAlignmentChanged.subscribe {
            layerProperties.pitchAlignment = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.pitchScaleChanged.subscribe {
            layerProperties.pitchScale = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.rotationAlignmentChanged.subscribe {
            layerProperties.rotationAlignment = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.textLineUprightChanged.subscribe {
            layerProperties.textKeepUpright = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.textLineRepeatChanged.subscribe {
            layerProperties.textLineRepeat = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.textLineCenteredChanged.subscribe {
            layerProperties.textLineCentered = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.circleScaleChanged.subscribe {
            layerProperties.circleScale = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.lineScaleChanged.subscribe {
            layerProperties.lineScale = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.imageScaleChanged.subscribe {
            layerProperties.imageScale = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.textScaleChanged.subscribe {
            layerProperties.textScale = it
            layers?.updateLayerProperties(layerProperties)
        }
        disposables += layer.polygonScaleChanged.subscribe {
            layerProperties.polygonScale = it
            layers?.updateLayerProperties(layerProperties)
        }
    }

    private fun processOverlays() {
        // Snapshot to detect whether the visible overlays changed the data driven layer properties
        val layerPropertiesSnapshot = layerProperties.copy()
        // The zoom is truncated: at 5.8 an overlay whose zoomRange is 6..10 is left out until the
        // zoom reaches 6.0.
        val zoom = map.zoomLevel.toInt()

        // Build the feature collection from the visible overlays
        val dsl = JsonObjectDsl()
        // Each call writes the JSON text by hand and rebuilds the whole collection from every
        // active overlay.
        dsl.with("type", "FeatureCollection")
        dsl.appendFieldName("features").appendStartArray()
        val featuresArray = dsl.arrayDsl
        activeOverlays
            .asSequence()
            .filter { it.isVisible && zoom in it.zoomRange }
            .forEach { overlay ->
                layerProperties.processOverlay(overlay)
                // Conversion with the map fonts and the "Open Sans" family happens once per
                // overlay; the result is reused until the entry is invalidated.
                val feature = overlayMap.getOrPut(overlay) { overlay.toMapbox(map.fonts, "Open Sans") }
                featuresArray.appendLiteral(feature)
            }
        // Closes the features array directly on the result builder, since the array was opened
        // through it.
        dsl.resultBuilder.appendEndArray().append(',')
        val features = dsl.create()

        // Relies on equality with the copy, so the drawn layers are restyled only when
        // processOverlay actually changed a value.
        if (layerPropertiesSnapshot != layerProperties) {
            layers?.updateLayerProperties(layerProperties)
        }

        source.updateFeatures(features)
    }

    override val isDisposed: Boolean
        get() = disposed

    private var disposed = false
    /**
     * The scope and the subscriptions go first, so no further callback pushes properties into
     * layers that are being cleared. Because layers becomes null, a later style assignment would
     * create new ones.
     */
    override fun dispose() {
        scope.cancel()
        disposed = true
        disposables.dispose()
        layerGroup.clear()
        layers = null
        source.dispose()
    }

    /**
     * Only drops the cached feature; the new one is built the next time the overlays are
     * processed.
     */
    override fun updateOverlay(overlay: Overlay) {
        overlayMap.remove(overlay)
    }

    override fun removeOverlay(overlay: Overlay) {
        overlayMap.remove(overlay)
    }

    override fun processUpdates() {
        processOverlays()
    }

    override fun renderOverlays(overlays: Set<Overlay>) {
        activeOverlays = overlays
        processOverlays()
    }

    override fun processZoomChange() {
        processOverlays()
    }

    override fun findOverlays(bounds: Bounds, callback: (List<Overlay>) -> Unit): Disposable {
        // The query covers only this group's layers. Ids are made distinct so that a feature
        // matched in more than one layer is reported once, and ids with no active overlay are
        // dropped. The returned Disposable comes straight from the query.
        return map.queryVisibleFeatures(bounds, layerGroup.layers.map { it.identifier }) { features ->
            callback(
                features
                    .asSequence()
                    .map { it.id() }
                    .distinct()
                    .mapNotNull { id -> activeOverlays.firstOrNull { it.id == id } }
                    .toList()
            )
        }
    }
}
