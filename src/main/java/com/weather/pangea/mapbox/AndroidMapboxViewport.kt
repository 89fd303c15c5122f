package com.weather.pangea.mapbox

import android.animation.ValueAnimator
import com.mapbox.geojson.Feature
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.animation.CameraAnimationsLifecycleListener
import com.mapbox.maps.plugin.animation.CameraAnimatorType
import com.mapbox.maps.plugin.animation.camera
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Point
import com.weather.pangea.core.Severity
import com.weather.pangea.core.SimpleDisposable
import com.weather.pangea.core.Size
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.map.MapBehaviors
import com.weather.pangea.map.MapTouch
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.map.MotionEventMapTouch
import com.weather.pangea.map.SimpleMapBehaviors
import com.weather.pangea.mapbox.internal.AndroidAttributionPlugin
import com.weather.pangea.mapbox.internal.AndroidCompassPlugin
import com.weather.pangea.mapbox.internal.AndroidLogoPlugin
import com.weather.pangea.mapbox.internal.AndroidScaleBarPlugin
import com.weather.pangea.mapbox.internal.MapboxLocationPlugin
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

private class AndroidMapboxViewport(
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
    private val scope = MainScope()
    override val behaviors: MapBehaviors = SimpleMapBehaviors(MapboxBehaviors(view))
    override val touch: MapTouch = MotionEventMapTouch(mapView.touched, this, view.context)
    override val logo = MapboxLogo(AndroidLogoPlugin(view.logo))
    override val attribution = MapboxAttribution(AndroidAttributionPlugin(view.attribution))
    override val compass = MapboxCompass(AndroidCompassPlugin(view.compass))
    override val scaleBar = MapboxScaleBar(AndroidScaleBarPlugin(view.scalebar))
    override val location = MapboxLocationPlugin(view.location, view.context)

    private val activeCameraAnimations: MutableSet<ValueAnimator> = HashSet()

    init {
        initialCameraListeners()
        initializeBasemapListeners()
        processOptions(mapOptions)
    }

    override fun getSize(): Size {
        return Size(view.width, view.height)
    }

    /**
     * Engine zoom bounds are converted into Pangea's zoom scale, matching toMapbox which converts
     * the other way.
     */
    override fun getZoomRange(): DoubleRange {
        val bounds = engine.bounds
        return DoubleRange(
            bounds.minZoom.convertToPangeaZoom(),
            bounds.maxZoom.convertToPangeaZoom()
        )
    }

    override fun getPitchRange(): DoubleRange {
        val bounds = engine.bounds
        return DoubleRange(bounds.minPitch, bounds.maxPitch)
    }

    private fun initialCameraListeners() {
        engine.subscribeCameraChanged {
            onCameraChanged()
        }
        view.camera.addCameraAnimationsLifecycleListener(object :
            CameraAnimationsLifecycleListener {
            override fun onAnimatorStarting(
                type: CameraAnimatorType, animator: ValueAnimator, animatorOwner: String?
            ) {
                // Any animator marks the viewport as moving, even when another is already running;
                // the set keeps overlapping animations from ending the move early.
                activeCameraAnimations.add(animator)
                setMovingState(true)
            }

            // Interruption needs no handling here because the interrupted animator still reports
            // cancelling, which removes it from the set.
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

            // Tracks live animators as a set rather than a counter, so a cancel followed by an end
            // for the same animator removes it once and never drops the count below zero.
            private fun decrementAnimationCount(animator: ValueAnimator) {
                activeCameraAnimations.remove(animator)
                if (activeCameraAnimations.isEmpty()) {
                    // Only the last animator to finish settles the region and clears the moving
                    // state; the isMoving check keeps a stray end callback from emitting a second
                    // stop.
                    if (isMoving()) {
                        // The region is recomputed before leaving the moving state so listeners of
                        // the stop see the final camera, not the last per-frame value.
                        setRegionTo(engine.calculateRegion())
                        setMovingState(false)
                    }
                }
            }
        })
    }

    protected fun onCameraChanged() {
        val newRegion = engine.calculateRegion()
        // Camera-changed fires on every frame and on no-op updates; unchanged regions are ignored
        // so no spurious move is reported.
        if (region != newRegion) {
            // A change with no animator running (for example a direct setCamera) is wrapped as a
            // complete start, update and stop so observers always see a paired move.
            if (!isMoving()) {
                setMovingState(true)
                setRegionTo(newRegion)
                setMovingState(false)
            } else {
                setRegionTo(newRegion)
            }
        }
    }

    private fun initializeBasemapListeners() {
        // The style is only adopted once the map reports loaded with a non-null style; a null
        // style leaves the basemap marked as changing.
        engine.subscribeMapLoaded {
            engine.getStyle()?.let {
                setStyle(it)
                setBasemapChangingState(false)
            }
        }
        // Applies whatever style is present at construction, which may be null before the first
        // load completes.
        setStyle(engine.getStyle())
        engine.subscribeMapLoadingError {
            // Only style errors end the basemap change; tile or sprite errors leave the changing
            // state as is.
            if (it.getType() == MapLoadingErrorType.STYLE) {
                val severity = Severity.Warn
                // Logging is skipped entirely unless Warn meets the configured minimum severity.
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

    override fun convertToGeo(screenPoint: Point): GeoPoint {
        return engine.coordinateForPixel(screenPoint.toScreenCoordinate()).toGeoPoint()
    }

    override fun jumpCamera(camera: CameraState, callback: (Boolean) -> Unit) {
        // Subscribed before setCamera so the first move notification, which setCamera triggers
        // synchronously through onCameraChanged, is not missed. If the region does not change no
        // move is emitted and the callback is not called.
        moved.first().subscribe {
            callback(true)
        }
        engine.setCamera(camera.toMapbox())
    }

    override fun moveCamera(
        camera: CameraState, animation: AnimationOptions, callback: (Boolean) -> Unit
    ) {
        // The completion listener is bound to scope, so once dispose cancels it the callback is
        // not expected to run.
        engine.easeTo(
            camera.toMapbox(), animation.toMapbox(), AnimationCompleteListener(callback, scope)
        )
    }

    override fun flyCamera(
        camera: CameraState, animation: AnimationOptions, callback: (Boolean) -> Unit
    ) {
        engine.flyTo(
            camera.toMapbox(), animation.toMapbox(), AnimationCompleteListener(callback, scope)
        )
    }

    override fun loadStyle(uri: String, options: MapboxBasemapOptions, callback: () -> Unit) {
        engine.changeStyle(
            uri = uri,
            projection = projection,
            terrain = options.terrain,
            sky = options.sky,
            onStyleLoaded = {
                setStyle(engine.getStyle())
                callback()
            },
            onStyleError = { callback() }
        )
    }

    override fun dispose() {
        // Cancels pending animation callbacks before the base class tears down the engine state.
        scope.cancel()
        super.dispose()
    }

    override fun queryVisibleFeatures(
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
        sourceIds: Sequence<String>,
        callback: (List<Feature>) -> Unit
    ): Disposable {
        val cancelable = engine.queryRenderedFeatures(
            RenderedQueryGeometry(
                ScreenBox(
                    ScreenCoordinate(left, bottom),
                    ScreenCoordinate(right, top)
                )
            ),
            RenderedQueryOptions(sourceIds.toList(), null),
        ) { results ->
            callback(
                results.value.orEmpty()
                    .map { it.queriedFeature }.map { it.feature }
            )
        }
        // Disposing cancels the in-flight query; the callback may already have run.
        return SimpleDisposable {
            cancelable.cancel()
        }
    }

    override fun triggerRepaint() {
        engine.triggerRepaint()
    }

    private fun CameraState.toMapbox(): CameraOptions {
        return CameraOptions.Builder()
            .center(geoCenter.toPoint())
            .bearing(bearing)
            .pitch(pitch)
            .zoom(zoomLevel.convertToMapboxZoom())
            .build()
    }
}
