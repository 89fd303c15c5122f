/*
 * Connects a raster layer to a Mapbox map. One fetcher loads tiles for the bound tileset and hands
 * them to a renderer that pushes them into a custom source. A second fetcher preloads prefetched
 * tilesets without blending and has no callback, so its results never reach the renderer. The
 * Mapbox layer is created once a style is set and the custom source exists, either in the style
 * setter or on the next tile delivery, and it is dropped whenever the style becomes null.
 * Activation, binding and prefetching all go through the fetchers, and dispose deactivates them,
 * cancels coroutines and releases the source.
 */
package com.weather.pangea.mapbox.raster

import com.mapbox.maps.Style
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.merge
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.layer.PullAdapter
import com.weather.pangea.layer.raster.RasterAdapter
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.LayerNode
import com.weather.pangea.mapbox.MapboxAdapter
import com.weather.pangea.mapbox.createOpacityExpression
import com.weather.pangea.mapbox.custom.raster.CustomRasterSource
import com.weather.pangea.mapbox.internal.MapboxTransition
import com.weather.pangea.mapbox.internal.RasterLayer
import com.weather.pangea.mapbox.internal.mapboxFactory
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.internal.toMapboxRaster
import com.weather.pangea.source.Tileset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.weather.pangea.layer.raster.RasterLayer as PangeaRasterLayer

internal class MapboxRasterAdapter(
    val map: AbstractMapboxViewport,
    val layer: PangeaRasterLayer,
    mainCoroutineContext: CoroutineContext
) : PullAdapter, MapboxAdapter, RasterAdapter {
    /**
     * The SupervisorJob keeps one failed prefetch coroutine from cancelling the others. All of
     * them run on the main context and end when dispose cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainCoroutineContext)
    private val customSource = CustomRasterSource(
        sourceId = layer.id + "_source",
        blendingEnabled = layer.blendingEnabled
    )
    private val tilesetRenderer = TilesetRenderer(customSource)
    private var displayTileset: Tileset? = null
    private val fetcher = RasterFetcher(
        map,
        layer.source,
        preload = false,
        blend = layer.blendingEnabled
    ) { tileset, tiles ->
        tilesetRenderer.show(displayTileset, tileset, tiles)
        // Tiles can arrive after the source exists but while no layer has been made, so the first
        // such delivery creates the layer if the style setter did not.
        if (customSource.sourceExists && mapboxLayer == null) {
            createLayer()
        }
    }
    private val prefetcher = RasterFetcher(
        map,
        layer.source,
        preload = true,
        blend = false
    )
    private val layerGroup = LayerGroup()
    private var mapboxLayer: RasterLayer? = null
    /**
     * The slot is pushed to the style only when a Mapbox layer exists; otherwise createLayer
     * applies the stored slot when it builds the layer.
     */
    override var layerSlot: String? by PropertyDelegates.onChanged(null) { slot ->
        mapboxLayer?.let {
            it.slot = slot
            layerGroup.updateStyle()
        }
    }
    override var mapboxStyle: Style? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // The source sees the new style before sourceExists is checked below, so the check
            // reflects that style.
            customSource.updateMapboxStyle(mapboxStyle)
            // A null style means the map style is gone, so the layers are dropped, and the layer is
            // made again once the next style has the source.
            if (value == null) {
                layerGroup.clear()
                mapboxLayer = null
            } else if (customSource.sourceExists) {
                createLayer()
            }
        }
    override val layerNode: LayerNode
        get() = layerGroup
    private val disposables = CompositeDisposable()

    init {
        disposables += fetcher
        disposables += prefetcher
        // Only the main fetcher refetches with the new blend flag; the prefetcher keeps blending
        // off.
        disposables += layer.blendingEnabledChanged.subscribe {
            customSource.updateBlendingEnabled(it)
            fetcher.changeBlend(it)
        }
        disposables += merge(
            layer.brightnessChanged,
            layer.contrastChanged,
            layer.elevationChanged,
            layer.hueChanged,
            layer.interpolationChanged,
            layer.saturationChanged,
            layer.effectiveOpacityChanged,
            layer.fadeInChanged,
            layer.fadeOutChanged
        ).subscribe {
            // Every property is rewritten on any one change, and updateStyle then pushes the group
            // to the map.
            mapboxLayer?.style()
            layerGroup.updateStyle()
        }
    }
    override val isDisposed: Boolean
        get() = disposables.isDisposed
    override val isLoadingChanged: EventSource<Boolean>
        get() = fetcher.isLoadingChanged

    private fun createLayer() {
        // A layer made for an earlier style is dropped, so the group never holds two.
        layerGroup.clear()
        mapboxLayer = mapboxFactory.createRasterLayer(
            layer.id + "_layer",
            layer.id + "_source"
        ).also {
            it.emissiveStrength(1.0)
            it.style()
            it.slot = layerSlot
            layerGroup.addLayer(it)
        }
    }

    private fun RasterLayer.style() {
        // The same two-zero transition is set on each animated property. Interpolation gets none,
        // and opacity is an expression built from the effective opacity and the fade-in and
        // fade-out values.
        val transition = MapboxTransition(0, 0)

        brightnessMin(layer.brightness.first.toLiteral())
        brightnessMinTransition(transition)
        brightnessMax(layer.brightness.last.toLiteral())
        brightnessMaxTransition(transition)

        contrast(layer.contrast.toLiteral())
        contrastTransition(transition)

        elevation(layer.elevation.meters.toLiteral())
        elevationTransition(transition)

        hue(layer.hue.toLiteral())
        hueTransition(transition)

        interpolation(layer.interpolation.toMapboxRaster())

        saturation(layer.saturation.toLiteral())
        saturationTransition(transition)

        opacity(createOpacityExpression(layer.effectiveOpacity, layer.fadeIn, layer.fadeOut, null))
    }

    private var prefetchActivateJob: Job? = null
    /**
     * The prefetcher is activated inside a coroutine, so its first fetch can run after this call
     * returns. deactivate cancels that job if it is still pending.
     */
    override fun activate() {
        fetcher.activate()
        prefetchActivateJob = scope.launch {
            prefetcher.activate()
        }
    }

    /**
     * A new display tileset makes the fetcher report its data even when nothing changed, so the
     * renderer can swap or clear what the source shows.
     */
    override fun bind(displayTileset: Tileset?, tileset: Tileset?) {
        val hasDisplayTilesetChanged = displayTileset != this.displayTileset
        this.displayTileset = displayTileset
        fetcher.fetch(tileset, bindStarted = hasDisplayTilesetChanged)
    }

    override fun changeSequence(sequence: TimeSequence?) {
    }

    /**
     * Each call launches its own coroutine, and all of them end when dispose cancels the scope.
     */
    override fun prefetch(tileset: Tileset?) {
        scope.launch {
            prefetcher.fetch(tileset, bindStarted = false)
        }
    }

    override fun attachFailureListener(listener: (Any?) -> Unit) {
        fetcher.attachFailureListener(listener)
    }

    override fun deactivate() {
        // The pending prefetch activation is cancelled first, so it cannot reactivate the
        // prefetcher after the deactivate calls below.
        prefetchActivateJob?.cancel()
        prefetchActivateJob = null
        fetcher.deactivate()
        prefetcher.deactivate()
    }

    override fun dispose() {
        deactivate()
        scope.cancel()
        layerGroup.clear()
        disposables.dispose()
        customSource.dispose()
    }
}
