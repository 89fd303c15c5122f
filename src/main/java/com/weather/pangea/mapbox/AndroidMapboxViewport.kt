/*
 * Adapts a Mapbox map and its Android view to the Pangea viewport contract. createMapboxViewport
 * configures settings, builds the Mapbox view with the initial camera, bounds and ornaments, and
 * loads the basemap through changeStyle. Once that load succeeds or fails, it constructs
 * AndroidMapboxViewport and hands it to the Pangea map view and the callback. The viewport keeps
 * its region in step by listening to raw camera changes and to the camera animation lifecycle,
 * where running animators are kept in a set so the moving state ends only with the last one. The
 * initial and later style loads both go through changeStyle, which adds projection, terrain and
 * sky, and strips terrain or sky explicitly defined as absent.
 */
package com.weather.pangea.mapbox

import android.animation.ValueAnimator
import android.content.Context
import android.system.Os
import android.view.View
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Feature
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.ConstrainMode
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.StylePropertyValueKind
import com.mapbox.maps.TileCoverOptions
import com.mapbox.maps.TransitionOptions
import com.mapbox.maps.extension.style.atmosphere.generated.AtmosphereDslReceiver
import com.mapbox.maps.extension.style.atmosphere.generated.atmosphere
import com.mapbox.maps.extension.style.atmosphere.generated.removeAtmosphere
import com.mapbox.maps.extension.style.layers.properties.generated.ProjectionName
import com.mapbox.maps.extension.style.projection.generated.projection
import com.mapbox.maps.extension.style.sources.generated.rasterDemSource
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.extension.style.terrain.generated.removeTerrain
import com.mapbox.maps.extension.style.terrain.generated.terrain
import com.mapbox.maps.extension.style.utils.unwrapToTyped
import com.mapbox.maps.plugin.animation.CameraAnimationsLifecycleListener
import com.mapbox.maps.plugin.animation.CameraAnimatorType
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.camera
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.mapbox.maps.toCameraOptions
import com.weather.pangea.core.Definable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DisposableReference
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Point
import com.weather.pangea.core.Severity
import com.weather.pangea.core.SimpleDisposable
import com.weather.pangea.core.Size
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.map.MapBehaviors
import com.weather.pangea.map.MapProjection
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapTouch
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.map.MotionEventMapTouch
import com.weather.pangea.map.SimpleMapBehaviors
import com.weather.pangea.mapbox.internal.AndroidAttributionPlugin
import com.weather.pangea.mapbox.internal.AndroidCompassPlugin
import com.weather.pangea.mapbox.internal.AndroidLogoPlugin
import com.weather.pangea.mapbox.internal.AndroidScaleBarPlugin
import com.weather.pangea.mapbox.internal.MapboxLocationPlugin
import com.weather.pangea.mapbox.internal.MapboxTransition
import com.weather.pangea.mapbox.internal.androidMapboxFactory
import com.weather.pangea.mapbox.internal.calculateMarginBottom
import com.weather.pangea.mapbox.internal.calculateMarginLeft
import com.weather.pangea.mapbox.internal.calculateMarginRight
import com.weather.pangea.mapbox.internal.calculateMarginTop
import com.weather.pangea.mapbox.internal.calculateOffset
import com.weather.pangea.mapbox.internal.gravityToAnchor
import com.weather.pangea.mapbox.internal.toGravity
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import com.weather.pangea.visual.BLACK
import com.weather.pangea.visual.WHITE
import com.weather.pangea.visual.colorOfInt
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Viewport over an Android MapView whose starting region is computed from the engine camera at
 * construction, with each ornament wrapping the matching Mapbox plugin of the view.
 */
internal class AndroidMapboxViewport(
    engine: MapboxMap,
    private val view: MapView,
    mapView: com.weather.pangea.map.MapView,
    options: MapboxViewportOptions,
    mapOptions: MapViewportOptions,
    ornamentDefaults: MapboxOrnamentDefaults
) : MapboxViewport(
    engine,
    options,
    mapOptions,
    engine.calculateRegion(),
    ornamentDefaults,
    mapView.getDensity()
) {
    /**
     * Coroutine scope handed to every AnimationCompleteListener and cancelled in dispose, so it
     * lives only as long as the viewport.
     */
    private val scope = MainScope()
    override val behaviors: MapBehaviors = SimpleMapBehaviors(MapboxBehaviors(view))
    override val touch: MapTouch = MotionEventMapTouch(mapView.touched, this, view.context)
    override val logo = MapboxLogo(AndroidLogoPlugin(view.logo))
    override val attribution = MapboxAttribution(AndroidAttributionPlugin(view.attribution))
    override val compass = MapboxCompass(AndroidCompassPlugin(view.compass))
    override val scaleBar = MapboxScaleBar(AndroidScaleBarPlugin(view.scalebar))
    override val location = MapboxLocationPlugin(view.location, view.context)

    /**
     * Animators currently running on the camera plugin. A set makes a second removal of the same
     * animator harmless, so an animator reported as both cancelling and ending cannot end the
     * moving state early.
     */
    private val activeCameraAnimations: MutableSet<ValueAnimator> = HashSet()

    /**
     * Runs after the initial style load has succeeded or failed, because createMapboxViewport
     * builds the viewport only from finishLoad.
     */
    init {
        initialCameraListeners()
        initializeBasemapListeners()
        processOptions(mapOptions)
    }

    override val size: Size
        get() = Size(view.width, view.height)

    /**
     * Reads the engine's live camera bounds rather than the options, converting each end from the
     * Mapbox zoom scale to the Pangea one.
     */
    override val zoomRange: DoubleRange
        get() {
            val bounds = engine.bounds
            return DoubleRange(
                bounds.minZoom.convertToPangeaZoom(),
                bounds.maxZoom.convertToPangeaZoom()
            )
        }

    /**
     * Pitch limits come straight from the camera bounds in degrees, with no conversion.
     */
    override val pitchRange: DoubleRange
        get() {
            val bounds = engine.bounds
            return DoubleRange(bounds.minPitch, bounds.maxPitch)
        }

    /**
     * Movement arrives two ways: plain camera changes from jumps or gestures, and camera plugin
     * animators whose start and end bracket the moving state.
     */
    private fun initialCameraListeners() {
        engine.subscribeCameraChanged {
            onCameraChanged()
        }
        view.camera.addCameraAnimationsLifecycleListener(object :
            CameraAnimationsLifecycleListener {
            override fun onAnimatorStarting(
                type: CameraAnimatorType, animator: ValueAnimator, animatorOwner: String?
            ) {
                // Every starting animator joins the set and sets moving to true, even when the
                // viewport is already moving.
                activeCameraAnimations.add(animator)
                setMovingState(true)
            }

            // Interruptions change nothing here; the set is only updated on start, cancel and end.
            override fun onAnimatorInterrupting(
                runningType: CameraAnimatorType,
                runningAnimator: ValueAnimator,
                runningAnimatorOwner: String?,
                newAnimator: ValueAnimator,
                newAnimatorOwner: String?
            ) = Unit

            override fun onAnimatorCancelling(
                type: CameraAnimatorType, animator: ValueAnimator, animatorOwner: String?
            ) {
                decrementAnimationCount(animator)
            }

            override fun onAnimatorEnding(
                type: CameraAnimatorType, animator: ValueAnimator, animatorOwner: String?
            ) {
                decrementAnimationCount(animator)
            }

            // The final region is published while moving is still true, and only then is moving
            // cleared. For example, two animators that start together give a set of size 2; the
            // first end leaves 1 and the viewport still moving; the second end empties the set,
            // sets the region and clears moving.
            private fun decrementAnimationCount(animator: ValueAnimator) {
                activeCameraAnimations.remove(animator)
                if (activeCameraAnimations.isEmpty()) {
                    if (isMoving) {
                        setRegionTo(engine.calculateRegion())
                        setMovingState(false)
                    }
                }
            }
        })
    }

    /**
     * A freshly computed region equal to the current one is ignored. Outside an animation, such as
     * a setCamera jump, the update is wrapped in a start and stop pair so observers see a complete
     * move. During an animation, only the region is updated and decrementAnimationCount ends the
     * move.
     */
    protected fun onCameraChanged() {
        val newRegion = engine.calculateRegion()
        if (region != newRegion) {
            if (!isMoving) {
                setMovingState(true)
                setRegionTo(newRegion)
                setMovingState(false)
            } else {
                setRegionTo(newRegion)
            }
        }
    }

    private fun initializeBasemapListeners() {
        // On every map load the current style is reapplied and the basemap change ends; if there
        // is no style yet, the changing state is left as it is.
        engine.subscribeMapLoaded {
            engine.getStyle()?.let {
                applyStyle(it)
                setBasemapChangingState(false)
            }
        }
        // The style may already exist when the viewport is built, so it is applied at once;
        // applyStyle takes the nullable result here.
        applyStyle(engine.getStyle())
        // Only style loading errors end a basemap change, while other error types are ignored. The
        // warning is written to every log writer only when the configured minimum severity admits
        // Warn.
        engine.subscribeMapLoadingError {
            if (it.getType() == MapLoadingErrorType.STYLE) {
                val severity = Severity.Warn
                if (PangeaLogConfig.minSeverity <= severity) {
                    val message = "Failed to load basemap: $basemap, due to: ${it.message}"
                    val tag = "${PangeaLogConfig.tag}: MapboxViewport"
                    for (writer in PangeaLogConfig.logWriterList) {
                        writer.log(severity, message, tag, null)
                    }
                }
                setBasemapChangingState(false)
            }
        }
    }

    /**
     * Asks the engine which coordinate lies under the given screen pixel.
     */
    override fun convertToGeo(screenPoint: Point): GeoPoint {
        return engine.coordinateForPixel(screenPoint.toScreenCoordinate()).toGeoPoint()
    }

    /**
     * Subscribing to the first moved event before setCamera ensures the move it causes is not
     * missed; the callback then always receives true.
     */
    override fun jumpCamera(camera: CameraState, callback: (Boolean) -> Unit) {
        moved.first().subscribe {
            callback(true)
        }
        engine.setCamera(camera.toMapbox())
    }

    override fun moveCamera(
        camera: CameraState, animation: AnimationOptions, callback: (Boolean) -> Unit
    ) {
        // Eases straight to the target camera, with completion reported through an
        // AnimationCompleteListener bound to this viewport's scope.
        engine.easeTo(
            camera.toMapbox(), animation.toMapbox(), AnimationCompleteListener(callback, scope)
        )
    }

    override fun flyCamera(
        camera: CameraState, animation: AnimationOptions, callback: (Boolean) -> Unit
    ) {
        // Same as moveCamera but uses flyTo, which travels along a zoom-out-and-in path.
        engine.flyTo(
            camera.toMapbox(), animation.toMapbox(), AnimationCompleteListener(callback, scope)
        )
    }

    /**
     * Uses the viewport's current projection with the basemap's terrain and sky. The callback runs
     * on both error and success, but applyStyle runs only on success.
     */
    override fun loadStyle(uri: String, options: MapboxBasemapOptions, callback: () -> Unit) {
        changeStyle(
            map = engine,
            basemapUri = uri,
            mapProjection = projection,
            terrainDefinable = options.terrain,
            skyDefinable = options.sky,
            onError = { callback() },
            onLoaded = {
                applyStyle(it)
                callback()
            }
        )
    }

    /**
     * Cancels the coroutine scope before the base class disposes its own state.
     */
    override fun dispose() {
        scope.cancel()
        super.dispose()
    }

    /**
     * Bounds are screen coordinates, and ids become the layer ids of the query with no filter. A
     * failed query yields an empty list, since only the success value is read. The returned
     * disposable cancels a query still in flight.
     */
    override fun queryVisibleFeatures(
        left: Double,
        bottom: Double,
        right: Double,
        top: Double,
        ids: Sequence<String>,
        callback: (List<Feature>) -> Unit
    ): Disposable {
        // Screen y grows downwards, so the box runs from the top-left to the bottom-right corner.
        val cancelable = engine.queryRenderedFeatures(
            RenderedQueryGeometry(
                ScreenBox(
                    ScreenCoordinate(left, top),
                    ScreenCoordinate(right, bottom)
                )
            ),
            RenderedQueryOptions(ids.toList(), null),
        ) { results ->
            callback(
                results.value.orEmpty()
                    .map { it.queriedFeature }.map { it.feature }
            )
        }
        return SimpleDisposable {
            cancelable.cancel()
        }
    }

    override fun triggerRepaint() {
        engine.triggerRepaint()
    }

    /**
     * Converts only the zoom from the Pangea to the Mapbox scale; bearing and pitch pass through
     * unchanged.
     */
    private fun CameraState.toMapbox(): CameraOptions {
        return CameraOptions.Builder()
            .center(geoCenter.toPoint())
            .bearing(bearing)
            .pitch(pitch)
            .zoom(zoomLevel.convertToMapboxZoom())
            .build()
    }
}

/**
 * Narrows the arguments to Short and Byte, so out-of-range values wrap, for example a maxZoom of
 * 300 becomes 44. No camera options are passed to tileCover.
 */
fun MapboxMap.coveringTiles(
    tileSize: Int,
    minZoom: Int,
    maxZoom: Int,
    roundZoom: Boolean,
): List<CanonicalTileID> {
    val options = TileCoverOptions.Builder()
        .tileSize(tileSize.toShort())
        .minZoom(minZoom.toByte())
        .maxZoom(maxZoom.toByte())
        .roundZoom(roundZoom)
        .build()
    return tileCover(options, null)
}

/**
 * Duration is truncated to whole milliseconds, so 1.5 ms becomes 1. Without easing, no
 * interpolator is set and the Mapbox default stays in effect.
 */
internal fun AnimationOptions.toMapbox(): MapAnimationOptions {
    return MapAnimationOptions.mapAnimationOptions {
        duration(duration.inWholeMilliseconds)
        if (easing) interpolator(StandardEasing)
    }
}

/**
 * Builds and configures the Mapbox view, then creates the viewport after the first style load. The
 * viewport is still delivered when that load fails, after a logged warning.
 */
internal fun createMapboxViewport(
    mapView: com.weather.pangea.map.MapView,
    accessToken: String,
    mapOptions: MapViewportOptions,
    mapboxOptions: MapboxViewportOptions,
    callback: (MapboxViewport) -> Unit,
) {
    mapOptions.setupMapboxSettings()
    // The SQLite temp directory is pointed at an app-private directory, overwriting any existing
    // value, before the Mapbox view is created below.
    val cacheDirectory = mapView.context.getDir("pangea_tile_cache", Context.MODE_PRIVATE)
    Os.setenv("SQLITE_TMPDIR", cacheDirectory.absolutePath, true)
    // Options are normalized before the basemap URI and the camera values are read from them.
    mapOptions.normalize()
    val basemapUri = mapOptions.getBasemapUri()

    // The initial camera comes from the options, with zoom converted to the Mapbox scale.
    val options = MapInitOptions(
        mapView.context,
        // Every default plugin except the lifecycle plugin
        plugins = MapInitOptions.defaultPluginList.filter { it.id != "MAPBOX_LIFECYCLE_PLUGIN_ID" },
        cameraOptions = CameraOptions.Builder()
            .center(mapOptions.geoCenter.toPoint())
            .zoom(mapOptions.zoomLevel.convertToMapboxZoom())
            .bearing(mapOptions.bearing)
            .pitch(mapOptions.pitch)
            .build(),
    )
    // Copies the existing map options and changes only cross-source collision detection.
    options.mapOptions = options.mapOptions.toBuilder()
        .crossSourceCollisions(mapboxOptions.crossSourceCollisions)
        .build()

    // The Pangea map view receives its engine view before the map is configured.
    val mapboxView = androidMapboxFactory.createMapView(accessToken, mapView.context, options)
    mapView.engineView = MapboxEngineView(mapboxView)
    val mapboxMap = mapboxView.mapboxMap
    with(mapboxMap) {
        // Constrains the camera vertically only, leaving horizontal panning free.
        setConstrainMode(ConstrainMode.HEIGHT_ONLY)
        // Zoom and pitch limits come from the options, with zoom ends converted. A null
        // maximumBounds leaves the area unrestricted.
        setBounds(
            CameraBoundsOptions.Builder()
                .minZoom(mapOptions.zoomRange.start.convertToMapboxZoom())
                .maxZoom(mapOptions.zoomRange.endInclusive.convertToMapboxZoom())
                .minPitch(mapOptions.pitchRange.start)
                .maxPitch(mapOptions.pitchRange.endInclusive)
                .bounds(mapOptions.maximumBounds?.toCoordinateBounds())
                .build(),
        )
    }
    // Captured before setOrnaments overwrites the plugin settings, so these are the view's own
    // defaults.
    val ornamentsDefault = mapboxView.getOrnamentsDefault()
    mapboxView.setOrnaments(
        mapboxOptions.attribution,
        mapboxOptions.logo,
        mapboxOptions.compass,
        mapboxOptions.scaleBar,
    )

    // Shared by both outcomes of the initial load, so exactly one viewport is created whichever
    // way the load ends.
    fun finishLoad() {
        val viewport = AndroidMapboxViewport(
            mapboxMap,
            mapboxView,
            mapView,
            mapboxOptions,
            mapOptions,
            ornamentsDefault,
        )
        mapView.onViewportReady(viewport)
        callback(viewport)
    }

    // Logs the failure only when Warn passes the minimum severity, then still finishes loading.
    val onError: (String) -> Unit = { error ->
        val severity = Severity.Warn
        if (PangeaLogConfig.minSeverity <= severity) {
            val message = "Failed to load initial basemap, $basemapUri, due to: $error"
            val tag = "${PangeaLogConfig.tag}: MapboxViewport"
            PangeaLogConfig.logWriterList.forEach { writer -> writer.log(severity, message, tag, null) }
        }
        finishLoad()
    }
    val onLoaded: (Style) -> Unit = {
        finishLoad()
    }

    changeStyle(
        map = mapboxMap,
        basemapUri = basemapUri,
        mapProjection = mapOptions.projection,
        terrainDefinable = mapboxOptions.terrain,
        skyDefinable = mapboxOptions.sky,
        onError = onError,
        onLoaded = onLoaded,
    )
}

/**
 * For each ornament, the plugin gravity becomes an anchor, and the four margins become one offset
 * relative to that anchor. The scale bar units are captured as well.
 */
private inline fun MapView.getOrnamentsDefault() = MapboxOrnamentDefaults(
    attributionAnchor = attribution.position.gravityToAnchor(),
    attributionOffset = with(attribution) {
        position.gravityToAnchor().calculateOffset(marginLeft, marginTop, marginRight, marginBottom)
    },
    logoAnchor = logo.position.gravityToAnchor(),
    logoOffset = with(logo) {
        position.gravityToAnchor().calculateOffset(marginLeft, marginTop, marginRight, marginBottom)
    },
    compassAnchor = compass.position.gravityToAnchor(),
    compassOffset = with(compass) {
        position.gravityToAnchor().calculateOffset(marginLeft, marginTop, marginRight, marginBottom)
    },
    scaleBarAnchor = scalebar.position.gravityToAnchor(),
    scaleBarOffset = with(scalebar) {
        position.gravityToAnchor().calculateOffset(marginLeft, marginTop, marginRight, marginBottom)
    },
    metricUnits = scalebar.isMetricUnits,
)

/**
 * Each ornament follows the same order: enabled flag, then position from the anchor if given, then
 * all four margins from the offset. The margins use the new anchor, or the existing position when
 * none is given, so offsets stay relative to the anchor actually in effect.
 */
private inline fun MapView.setOrnaments(
    attributionOptions: MapboxAttributionOptions,
    logoOptions: MapboxLogoOptions,
    compassOptions: MapboxCompassOptions,
    scaleBarOptions: MapboxScaleBarOptions,
) {
    with(attribution) {
        updateSettings {
            enabled = attributionOptions.enabled
            attributionOptions.anchor?.let { anchor -> position = anchor.toGravity() }
            attributionOptions.offset?.let { offset ->
                val anchor = attributionOptions.anchor ?: position.gravityToAnchor()
                anchor.calculateMarginLeft(offset.x).let(::setMarginLeft)
                anchor.calculateMarginRight(offset.x).let(::setMarginRight)
                anchor.calculateMarginTop(offset.y).let(::setMarginTop)
                anchor.calculateMarginBottom(offset.y).let(::setMarginBottom)
            }
        }
    }

    with(logo) {
        updateSettings {
            enabled = logoOptions.enabled
            logoOptions.anchor?.let { anchor -> position = anchor.toGravity() }
            logoOptions.offset?.let { offset ->
                val anchor = logoOptions.anchor ?: position.gravityToAnchor()
                anchor.calculateMarginLeft(offset.x).let(::setMarginLeft)
                anchor.calculateMarginRight(offset.x).let(::setMarginRight)
                anchor.calculateMarginTop(offset.y).let(::setMarginTop)
                anchor.calculateMarginBottom(offset.y).let(::setMarginBottom)
            }
        }
    }

    with(compass) {
        updateSettings {
            enabled = compassOptions.enabled
            compassOptions.anchor?.let { anchor -> position = anchor.toGravity() }
            compassOptions.offset?.let { offset ->
                val anchor = compassOptions.anchor ?: position.gravityToAnchor()
                anchor.calculateMarginLeft(offset.x).let(::setMarginLeft)
                anchor.calculateMarginRight(offset.x).let(::setMarginRight)
                anchor.calculateMarginTop(offset.y).let(::setMarginTop)
                anchor.calculateMarginBottom(offset.y).let(::setMarginBottom)
            }
            // The compass fades when facing north exactly when hideWhenNotRotated is set.
            fadeWhenFacingNorth = compassOptions.hideWhenNotRotated
        }
    }

    with(scalebar) {
        updateSettings {
            enabled = scaleBarOptions.enabled
            scaleBarOptions.anchor?.let { anchor -> position = anchor.toGravity() }
            scaleBarOptions.offset?.let { offset ->
                val anchor = scaleBarOptions.anchor ?: position.gravityToAnchor()
                anchor.calculateMarginLeft(offset.x).let(::setMarginLeft)
                anchor.calculateMarginRight(offset.x).let(::setMarginRight)
                anchor.calculateMarginTop(offset.y).let(::setMarginTop)
                anchor.calculateMarginBottom(offset.y).let(::setMarginBottom)
            }
            // A null unit choice leaves the scale bar's current units untouched.
            scaleBarOptions.usingMetricUnits?.let { this.isMetricUnits = it }
        }
    }
}

/**
 * Set new style URI to the [MapboxMap]. This method changes the map basemap's style
 * and applies the terrain and sky settings that are defined.
 *
 * @param map The [MapboxMap]
 * @param basemapUri The new basemap style URI to set.
 * @param mapProjection The new map projections to set.
 * @param terrainDefinable  The [MapboxTerrain] which is required to update terrain.
 * @param skyDefinable The [MapboxSky] which is required to update sky.
 * @param onError The error function which will be invoked if error occurs during the process.
 * @param onLoaded The function which will be invoked after the basemap is loaded.
 */
internal fun changeStyle(
    map: MapboxMap,
    basemapUri: String,
    mapProjection: MapProjection,
    terrainDefinable: Definable<MapboxTerrain>,
    skyDefinable: Definable<MapboxSky>,
    onError: (String) -> Unit,
    onLoaded: (Style) -> Unit,
) {
    // Exhaustive mapping of the two Pangea projections to Mapbox names.
    val mapboxProjection = when (mapProjection) {
        MapProjection.MERCATOR -> ProjectionName.MERCATOR
        MapProjection.GLOBE -> ProjectionName.GLOBE
    }
    // Holds the one-shot error subscription, disposed on the first loading error or on success so
    // it never outlives this load. Unlike the viewport's listener, it reacts to every loading
    // error type.
    val reference = DisposableReference()
    reference.reference = map.subscribeMapLoadingError {
        reference.dispose()
        onError(it.message)
    }.toDisposable()
    map.loadStyle(
        style(basemapUri) {
            +projection(mapboxProjection)
            // Zero-duration transitions with placement transitions off make the new style appear
            // without fading.
            transition = TransitionOptions.Builder()
                .duration(0L)
                .enablePlacementTransitions(false)
                .build()
            // A defined, non-null terrain adds its raster DEM source and terrain. A defined null
            // is handled after loading, and an undefined value leaves the style's own terrain
            // alone.
            if (terrainDefinable.defined) {
                terrainDefinable.get()?.let { terrain ->
                    +rasterDemSource("terrain_raster_dem_source") {
                        url(terrain.source)
                        tileSize(terrain.tileSize.toLong())
                        // Integer zoom range ends become the source's minimum and maximum zoom.
                        minzoom(terrain.zoomRange.first.toLong())
                        maxzoom(terrain.zoomRange.last.toLong())
                    }
                    +terrain("terrain_raster_dem_source") {
                        exaggeration(terrain.exaggeration)
                    }
                }
            }
            if (skyDefinable.defined) {
                skyDefinable.get()?.let { sky ->
                    +atmosphere {
                        setAtmosphere(sky)
                    }
                }
            }
        },
    ) {
        // Terrain explicitly defined as absent removes the style's own terrain, along with its
        // source when the style names one.
        if (terrainDefinable.defined && terrainDefinable.get() == null) {
            val oldSourceId = it.getStyleTerrainProperty("source") // Source of the style's own terrain
            if (oldSourceId.kind != StylePropertyValueKind.UNDEFINED) {
                it.removeStyleSource(oldSourceId.value.unwrapToTyped<String>())
            }
            it.removeTerrain()
        }
        // Sky explicitly defined as absent removes the style's atmosphere.
        if (skyDefinable.defined && skyDefinable.get() == null) {
            it.removeAtmosphere()
        }
        // The error subscription is released before onLoaded, so a later error cannot invoke
        // onError for this load.
        reference.dispose()
        onLoaded(it)
    }
}

/**
 * Sets every atmosphere property with a zero transition, and passes each one a fallback value
 * through toZoomExpression. The horizon range is scaled by 20, so a range of 1 to 10 becomes
 * [20.0, 200.0].
 */
internal fun AtmosphereDslReceiver.setAtmosphere(sky: MapboxSky) {
    val transitionOptions = MapboxTransition(0L, 0L)
    color(
        sky.horizonColor.toZoomExpression(WHITE)
    )
    colorTransition(transitionOptions)
    highColor(
        sky.skyColor.toZoomExpression(
            colorOfInt(0xFF245CDF.toInt()) // Blue
        )
    )
    highColorTransition(transitionOptions)
    horizonBlend(sky.horizonBlend.toZoomExpression(0.5))
    horizonBlendTransition(transitionOptions)
    range(
        listOf(
            sky.horizonRange.first * 20.0,
            sky.horizonRange.last * 20.0,
        )
    )
    rangeTransition(transitionOptions)
    spaceColor(
        sky.spaceColor.toZoomExpression(BLACK)
    )
    spaceColorTransition(transitionOptions)
    starIntensity(
        sky.starIntensity.toZoomExpression(0.15)
    )
    starIntensityTransition(transitionOptions)
}

/**
 * Builds the region from the current camera. Unwrapped bounds keep longitudes past the
 * antimeridian as they are instead of folding them back, and zoom is converted to the Pangea
 * scale.
 */
internal fun MapboxMap.calculateRegion(): MapRegion {
    return MapRegion(
        bounds = coordinateBoundsZoomForCameraUnwrapped(cameraState.toCameraOptions())
            .bounds
            .toGeoBounds(),
        zoomLevel = cameraState.zoom.convertToPangeaZoom(),
        bearing = cameraState.bearing,
        pitch = cameraState.pitch,
        geoCenter = cameraState.center.toGeoPoint(),
    )
}

/**
 * Display density scale factor of the view's resources.
 */
internal inline fun View.getDensity(): Float {
    return context.resources.displayMetrics.density
}

internal fun Point.toScreenCoordinate() = ScreenCoordinate(x, y)

/**
 * Wraps a Mapbox Cancelable so that disposing it cancels the operation.
 */
internal fun Cancelable.toDisposable(): Disposable = SimpleDisposable { cancel() }
