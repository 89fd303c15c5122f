/*
 * Implements the shared Mapbox side of a map viewport. It resolves which basemap and style URI to
 * use and keeps terrain, sky and projection in step with the current Mapbox Style. It also mirrors
 * layer additions, removals and moves into three slot groups (bottom, middle, top) under
 * allLayersGroup. Subclasses supply style loading, tile coverage, feature queries and repaints,
 * and assigning style pushes the new Style to every Mapbox layer adapter. Projection, terrain and
 * sky changes each fire an event source, and globe projection or any terrain turns
 * isDrapingRequired on.
 */
package com.weather.pangea.mapbox

import com.mapbox.geojson.Feature
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.Style
import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.getOrDefault
import com.weather.pangea.core.localeFor
import com.weather.pangea.core.nullableSubscribe
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.overlay.ShapeLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.MapProjection
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapViewport
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.geo.MapboxGeoAdapter
import com.weather.pangea.mapbox.geo.MapboxGeoLayer
import com.weather.pangea.mapbox.internal.addImage
import com.weather.pangea.mapbox.internal.addRasterDemSource
import com.weather.pangea.mapbox.internal.getMapboxFactory
import com.weather.pangea.mapbox.internal.removeAtmosphere
import com.weather.pangea.mapbox.internal.removeImageById
import com.weather.pangea.mapbox.internal.removeTerrain
import com.weather.pangea.mapbox.internal.removeTerrainSource
import com.weather.pangea.mapbox.internal.setAtmosphere
import com.weather.pangea.mapbox.internal.setImportProperty
import com.weather.pangea.mapbox.internal.setProjection
import com.weather.pangea.mapbox.internal.setTerrain
import com.weather.pangea.mapbox.overlay.MapboxShapeAdapter
import com.weather.pangea.mapbox.raster.MapboxRasterAdapter
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import com.weather.pangea.visual.BLACK
import com.weather.pangea.visual.WHITE
import com.weather.pangea.visual.colorOfInt
import kotlin.math.nextUp
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers

private val DEFAULT_TERRAIN = MapboxTerrain("mapbox://mapbox.mapbox-terrain-dem-v1")
private val DEFAULT_SKY = MapboxSky()

fun MapViewportOptions.getBasemapUri() = getBasemapUri(basemap)

private fun MapViewportOptions.getBasemapOrDefault() = getBasemapOrDefault(basemap)

/**
 * Resolves a basemap to a supported value. Null becomes a new MapboxBasemapStandard, a Maybe is
 * unwrapped recursively, and String or MapboxBasemapStandard pass through. Anything else throws
 * IllegalArgumentException.
 */
private fun getBasemapOrDefault(basemap: Any?): Any =
    when(basemap) {
        null -> MapboxBasemapStandard()
        is Maybe<*> -> getBasemapOrDefault(basemap.value)
        is String, is MapboxBasemapStandard -> basemap
        else -> throw IllegalArgumentException("MapboxViewport only supports String, MapboxBasemapStandard, or MapboxClassicBasemap basemaps")
    }

/**
 * A String basemap is its own URI, and a MapboxBasemapStandard gives its source. Two different
 * standard basemaps with the same source therefore map to one URI, which changeBasemap uses to
 * reconfigure without reloading.
 */
private fun getBasemapUri(basemap: Any?) =
    when(val basemapOrDefault = getBasemapOrDefault(basemap)) {
        is String -> basemapOrDefault
        is MapboxBasemapStandard -> basemapOrDefault.source
        else -> throw IllegalArgumentException("MapboxViewport only supports String or MapboxBasemapStandard basemaps")
    }

/**
 * Writes every standard basemap setting as an import property of the style import with id
 * "basemap".
 */
internal fun configureStandard(style: Style, standard: MapboxBasemapStandard) {
    style.setImportProperty("basemap", "theme", standard.theme)
    style.setImportProperty("basemap", "lightPreset", standard.lightPreset.styleValue)
    style.setImportProperty("basemap", "showPlaceLabels", standard.showPlaceLabels)
    style.setImportProperty("basemap", "showPointOfInterestLabels", standard.showPointOfInterestLabels)
    style.setImportProperty("basemap", "showRoadLabels", standard.showRoadLabels)
    style.setImportProperty("basemap", "showTransitLabels", standard.showTransitLabels)
    style.setImportProperty("basemap", "show3dObjects", standard.show3dObjects)
}

abstract class AbstractMapboxViewport(
    initialRegion: MapRegion,
    mapboxOptions: MapboxViewportOptions,
    mapOptions: MapViewportOptions,
    density: Double
) : MapViewport(initialRegion, mapOptions, density) {
    /**
     * Context handed to the shape and raster adapters; it falls back to the main dispatcher when
     * the options give none.
     */
    private val mainCoroutineContext = mapOptions.coroutineContext ?: Dispatchers.Main
    /**
     * Created on the first locale or world view change rather than at construction.
     */
    private val settingsService by lazy { getMapboxFactory().createMapboxSettingsService() }

    private val bottomLayerGroup = LayerGroup()
    private val middleLayerGroup = LayerGroup()
    private val topLayerGroup = LayerGroup()

    /**
     * Child order fixes draw order across slots: bottom group, then middle, then top.
     */
    internal val allLayersGroup = LayerGroup().apply {
        addChild(bottomLayerGroup)
        addChild(middleLayerGroup)
        addChild(topLayerGroup)
    }

    /**
     * True when the options leave terrain undefined; changeBasemap resets it from the new basemap
     * options before loading a style.
     */
    internal var shouldUpdateTerrain: Boolean = mapboxOptions.terrain.undefined
    internal var shouldUpdateSky: Boolean = mapboxOptions.sky.undefined

    private val crossSourceCollisions = mapboxOptions.crossSourceCollisions

    /**
     * Starts true only if the options define a sky; changeSky and a sky applied after a style load
     * set it to true.
     */
    internal var isSkySet: Boolean = mapboxOptions.sky.defined

    private val zoomRangeField = mapOptions.zoomRange
    val fonts = mapboxOptions.fonts

    private val backgroundContext = mapboxOptions.backgroundContext

    internal abstract fun coveringTiles(
        tileSize: Int,
        minZoom: Int,
        maxZoom: Int,
        wrapAround: Boolean
    ): List<CanonicalTileID>

    private val projectionSource = createEventSource<MapProjection>()

    var projection: MapProjection by event(projectionSource, mapOptions.projection)

    private val drapingRequiredSource = createEventSource<Boolean>()
    internal var isDrapingRequired: Boolean by event(drapingRequiredSource, false)

    private val changedTerrainSource = createEventSource<Maybe<MapboxTerrain>>()
    /**
     * Current terrain, where null means none. updateTerrain compares against it, so setting the
     * same value again fires no event.
     */
    private var terrain: MapboxTerrain? = mapboxOptions.terrain.getOrDefault(null)

    private val skySource = createEventSource<Maybe<MapboxSky>>()
    private var sky: MapboxSky? = mapboxOptions.sky.getOrDefault(null)

    // pushes every style change on to the layer adapters
    protected var style: Style? by Delegates.observable<Style?>(null) { _, _, _ ->
        updateAllLayers()
    }

    private val changedProjectionSubscription: Disposable

    init {
        // Stores the resolved basemap, which is a new standard basemap when the options give none,
        // and clears topId in every slot group.
        configureBasemap(mapOptions.getBasemapOrDefault())

        // Applies each projection change to the loaded style, if there is one, and recomputes
        // draping because globe projection needs it.
        changedProjectionSubscription = projectionChanged.subscribe {
            style?.setProjection(it.toMapbox())
            isDrapingRequired = determineDrapingNeed()
        }

        initializeImageListeners()
        initializeLocaleListener()
        initializeWorldViewListener()
    }

    override fun calculateTiles(
        region: MapRegion,
        zoomRange: IntRange,
        tileSize: Size,
        tileScheme: TileScheme,
        factory: (x: Int, y: Int, zoom: Int, tileSize: Size) -> Tile
    ): List<Tile> {
        // Tiles come back in XYZ order, and for TMS the row is flipped. At zoom 3 there are 8
        // rows, so y = 2 becomes 8 - 2 - 1 = 5. The tile width is passed as the tile size, and
        // wrap-around is always requested.
        return coveringTiles(tileSize.width.toInt(), zoomRange.first, zoomRange.last, true).map { tile ->
            val y = if (tileScheme == TileScheme.TMS) {
                (1 shl tile.z.toInt()) - tile.y - 1
            } else {
                tile.y
            }
            factory(tile.x, y, tile.z.toInt(), tileSize)
        }
    }

    /**
     * Takes one of three paths. If the resolved basemap is unchanged, only defined terrain and sky
     * are applied. If the basemap differs but has the same URI, the current style is reconfigured
     * in place. Otherwise the style is dropped and reloaded, and terrain and sky are applied once
     * loading finishes. The callback runs on every path; on the reload path it runs only after
     * loading.
     */
    fun changeBasemap(basemap: Any?, options: MapboxBasemapOptions, callback: () -> Unit) {
        val newBasemap = getBasemapOrDefault(basemap)

        if (this.basemap == newBasemap) {
            options.terrain.invokeIfDefined { changeTerrain(it) }
            options.sky.invokeIfDefined { changeSky(it) }

            return callback()
        }

        // While this state is set, changeTerrain and changeSky ignore their calls.
        setBasemapChangingState(true)

        val basemapUri = getBasemapUri(newBasemap)

        if (basemapUri == getBasemapUri(this.basemap)) {
            configureBasemap(newBasemap)

            if (newBasemap is MapboxBasemapStandard) {
                style?.let { configureStandard(it, newBasemap) }
            }

            // Cleared before terrain and sky are applied; otherwise changeTerrain and changeSky
            // would do nothing.
            setBasemapChangingState(false)

            options.terrain.invokeIfDefined { changeTerrain(it) }
            options.sky.invokeIfDefined { changeSky(it) }

            return callback()
        }

        // Setting style to null makes every Mapbox adapter drop the old Style through the
        // observable delegate.
        style = null

        configureBasemap(newBasemap)

        // Records whether the new options leave terrain and sky undefined; defined values are
        // applied in the load callback instead.
        shouldUpdateTerrain = options.terrain.undefined
        shouldUpdateSky = options.sky.undefined

        loadStyle(basemapUri, options) {
            // Calls updateTerrain and updateSky directly, because changeTerrain and changeSky
            // would be skipped while the basemap is still flagged as changing. These calls only
            // store the values, recompute draping and fire events. They do not edit the loaded
            // style.
            options.terrain.invokeIfDefined { updateTerrain(it) }
            options.sky.invokeIfDefined { updateSky(it) { isSkySet = true } }

            callback()
        }
    }

    protected abstract fun loadStyle(uri: String, options: MapboxBasemapOptions, callback: () -> Unit)
    val projectionChanged: EventSource<MapProjection> get() = projectionSource

    private fun initializeImageListeners() {
        // Image additions and removals reach only a loaded style; while style is null they are not
        // applied.
        images.added.subscribe { added ->
            style?.apply {
                for ((imageId, image) in added) {
                    addImage(imageId, image)
                }
            }
        }

        images.removed.subscribe { removed ->
            style?.apply {
                for ((imageId) in removed) {
                    removeImageById(imageId)
                }
            }
        }
    }

    private fun initializeLocaleListener() {
        localeChanged.nullableSubscribe {
            settingsService.locale = it ?: localeFor("", "")
        }
    }

    private fun initializeWorldViewListener() {
        worldViewChanged.nullableSubscribe { worldView ->
            if (worldView != null) {
                settingsService.worldView = worldView
            }
        }
    }

    /**
     * Runs on every style assignment. It gives each Mapbox adapter the current style if its own
     * differs, including null after a style is dropped.
     */
    private fun updateAllLayers() {
        layers.items.values.forEach {
            (it.adapter as? MapboxAdapter)?.apply {
                if (mapboxStyle != style) {
                    mapboxStyle = style
                }
            }
        }
    }

    /**
     * Picks the adapter by layer type. Other layer types get none here, so onLayerAdded inserts an
     * empty LayerGroup for them.
     */
    override fun initializeLayerForMap(layer: Layer) {
        when (layer) {
            is ShapeLayer -> layer.adapter = MapboxShapeAdapter(this, layer, mainCoroutineContext)
            is RasterLayer -> layer.adapter = MapboxRasterAdapter(this, layer, mainCoroutineContext)
            is MapboxGeoLayer -> layer.adapter = MapboxGeoAdapter(this, layer)
        }

        super.initializeLayerForMap(layer)
    }

    /**
     * For example, a flat projection with terrain set needs draping, and so does globe projection
     * with no terrain.
     */
    internal fun determineDrapingNeed() = projection == MapProjection.GLOBE || terrain != null

    final override fun changeBasemap(basemap: Any?, callback: () -> Unit) {
        changeBasemap(basemap, MapboxBasemapOptions(), callback)
    }

    /**
     * Every time a basemap is stored, topId is reset in all three slot groups.
     */
    private fun configureBasemap(basemap: Any) {
        setBasemapTo(basemap)

        arrayOf(topLayerGroup, middleLayerGroup, bottomLayerGroup).forEach {
            it.topId = null
        }
    }

    /**
     * Ignored while a basemap change is in progress. On a real change, the style's terrain source
     * and terrain are removed first and re-added only for non-null terrain, so passing null clears
     * terrain from the style.
     */
    fun changeTerrain(terrain: MapboxTerrain?) {
        if (!isBasemapChanging) {
            updateTerrain(terrain) {
                clearStyleTerrain()

                if (terrain != null) {
                    updateStyleTerrain(terrain)
                }
            }
        }
    }

    /**
     * Acts only when the terrain differs: it stores the terrain, runs updateFunction, recomputes
     * draping and fires changedTerrainSource. The value is wrapped in Maybe, so a change to null
     * is still reported.
     */
    internal fun updateTerrain(terrain: MapboxTerrain?, updateFunction: () -> Unit = {}) {
        if (terrain != this.terrain) {
            this.terrain = terrain

            updateFunction()

            isDrapingRequired = determineDrapingNeed()
            changedTerrainSource.trigger(Maybe(terrain))
        }
    }

    private fun clearStyleTerrain() {
        style?.apply {
            removeTerrainSource()
            removeTerrain()
        }
    }

    private fun updateStyleTerrain(terrain: MapboxTerrain) {
        // Adds the DEM source under the fixed DEM_SOURCE_ID and points terrain at it;
        // clearStyleTerrain removes the same source id first.
        style?.apply {
            addRasterDemSource(
                DEM_SOURCE_ID,
                terrain.source,
                terrain.tileSize,
                terrain.zoomRange.first,
                terrain.zoomRange.last
            )

            setTerrain(DEM_SOURCE_ID, terrain.exaggeration)
        }
    }

    /**
     * Ignored during a basemap change. Null removes the style's atmosphere, while any other sky
     * rewrites it, and either case marks the sky as set.
     */
    fun changeSky(sky: MapboxSky?) {
        if (!isBasemapChanging) {
            updateSky(sky) {
                if (sky == null) {
                    style?.removeAtmosphere()
                } else {
                    updateStyleSky(sky)
                }

                isSkySet = true
            }
        }
    }

    /**
     * Like updateTerrain, it acts only on a differing value and reports null through Maybe, but it
     * does not touch draping.
     */
    internal fun updateSky(sky: MapboxSky?, updateFunction: () -> Unit) {
        if (sky != this.sky) {
            this.sky = sky

            updateFunction()

            skySource.trigger(Maybe(sky))
        }
    }

    private fun updateStyleSky(sky: MapboxSky) {
        style?.apply {
            // Each sky property that is not set falls back to the given default value. Both ends
            // of horizonRange are multiplied by 20 before becoming fromHorizon and toHorizon.
            setAtmosphere(
                color = sky.horizonColor.toZoomExpression(WHITE),
                highColor = sky.skyColor.toZoomExpression(colorOfInt(0xff245cdf.toInt())),
                horizonBlend = sky.horizonBlend.toZoomExpression(0.5),
                fromHorizon = sky.horizonRange.first * 20,
                toHorizon = sky.horizonRange.last * 20,
                spaceColor = sky.spaceColor.toZoomExpression(BLACK),
                starIntensity = sky.starIntensity.toZoomExpression(0.15)
            )
        }
    }

    internal abstract fun queryVisibleFeatures(
        left: Double,
        bottom: Double,
        right: Double,
        top: Double,
        ids: Sequence<String>,
        callback: (List<Feature>) -> Unit
    ): Disposable

    internal fun queryVisibleFeatures(
        bounds: Bounds,
        ids: Sequence<String>,
        callback: (List<Feature>) -> Unit
    ): Disposable {
        // Ensures a non-empty box: bottom is raised to at least just above top, and right to at
        // least just above left. For example, bounds with left = right = 5 query right =
        // 5.nextUp().
        return queryVisibleFeatures(
            left = bounds.left,
            bottom = bounds.bottom.coerceAtLeast(bounds.top.nextUp()),
            right = bounds.right.coerceAtLeast(bounds.left.nextUp()),
            top = bounds.top,
            ids = ids,
            callback = callback
        )
    }

    internal abstract fun triggerRepaint()

    /**
     * The base class records the layer first, then the matching slot group receives the layer's
     * node at the same index.
     */
    final override fun addLayer(layer: Layer, index: Int, slot: LayerSlot) {
        super.addLayer(layer, index, slot)

        when (slot) {
            LayerSlot.BOTTOM -> onLayerAdded(bottomLayerGroup, layer, index, "bottom")
            LayerSlot.MIDDLE -> onLayerAdded(middleLayerGroup, layer, index, "middle")
            LayerSlot.TOP -> onLayerAdded(topLayerGroup, layer, index, null)
        }
    }

    /**
     * Bottom and middle layers get slot names, and top layers get a null slot. Non-Mapbox layers
     * still take an empty LayerGroup, so group children stay index-aligned with the slot's layers,
     * which removeLayer and moveLayer depend on.
     */
    private fun onLayerAdded(group: LayerGroup, layer: Layer, index: Int, slot: String?) {
        val adapter = layer.adapter

        if (adapter is MapboxAdapter) {
            adapter.layerSlot = slot
            group.addChild(adapter.layerNode, index)
            adapter.mapboxStyle = style
        } else {
            group.addChild(LayerGroup(), index)
        }
    }

    final override fun removeLayer(layer: Layer, index: Int, slot: LayerSlot) {
        super.removeLayer(layer, index, slot)

        // Removes by index, which relies on the group's children matching the slot's layer order.
        slot.findLayerGroup().removeChildAt(index)
    }

    final override fun moveLayer(layer: Layer, fromSlot: LayerSlot, fromIndex: Int, toSlot: LayerSlot, toIndex: Int) {
        super.moveLayer(layer, fromSlot, fromIndex, toSlot, toIndex)

        (layer.adapter as? MapboxAdapter)?.apply {
            // The slot name follows the same mapping as onLayerAdded, so a moved layer matches a
            // freshly added one.
            layerSlot = when (toSlot) {
                LayerSlot.BOTTOM -> "bottom"
                LayerSlot.MIDDLE -> "middle"
                LayerSlot.TOP -> null
            }
        }

        // Moves the node between groups at the same indices the base class used, then requests a
        // repaint.
        fromSlot.findLayerGroup().transferChild(fromIndex, toSlot.findLayerGroup(), toIndex)

        triggerRepaint()
    }

    private fun LayerSlot.findLayerGroup() =
        when (this) {
            LayerSlot.BOTTOM -> bottomLayerGroup
            LayerSlot.MIDDLE -> middleLayerGroup
            LayerSlot.TOP -> topLayerGroup
        }

    internal fun completeCreate(options: MapViewportOptions) {
        // Runs the automation from the given options.
        applyAutomationAfterLoad(options.automation)
    }

    /**
     * Once the base class has disposed, completes the projection, draping, terrain and sky sources
     * and releases the projection subscription.
     */
    override fun dispose() {
        super.dispose()

        projectionSource.complete()
        changedProjectionSubscription.dispose()
        drapingRequiredSource.complete()
        changedTerrainSource.complete()
        skySource.complete()
    }

    private companion object {
        const val DEM_SOURCE_ID = "terrain_raster_dem_source"
    }
}
