package com.weather.pangea.mapbox

import android.content.Context
import android.system.Os
import android.view.View
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.ConstrainMode
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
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
import com.mapbox.maps.extension.style.terrain.generated.removeTerrain
import com.mapbox.maps.extension.style.terrain.generated.terrain
import com.mapbox.maps.extension.style.utils.unwrapToTyped
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.mapbox.maps.toCameraOptions
import com.weather.pangea.core.Definable
import com.weather.pangea.core.DisposableReference
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.map.MapProjection
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.internal.androidMapboxFactory
import com.weather.pangea.mapbox.internal.MapboxTransition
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

fun MapboxMap.coveringTiles(
    tileSize: Int,
    minZoom: Int,
    maxZoom: Int,
    roundZoom: Boolean,
): List<CanonicalTileID> {
    // tileSize is narrowed to Short and zooms to Byte, so values outside those ranges wrap
    // silently, e.g. a zoom of 300 becomes 44.
    val options = TileCoverOptions.Builder()
        .tileSize(tileSize.toShort())
        .minZoom(minZoom.toByte())
        .maxZoom(maxZoom.toByte())
        .roundZoom(roundZoom)
        .build()
    return tileCover(options, null)
}

internal fun AnimationOptions.toMapbox(): MapAnimationOptions {
    return MapAnimationOptions.mapAnimationOptions {
        // Sub-millisecond parts of the duration are truncated, e.g. 1.9 ms becomes 1.
        duration(duration.inWholeMilliseconds)
        // Easing is applied only when requested; otherwise the animation keeps Mapbox's default
        // interpolator.
        if (easing) interpolator(StandardEasing)
    }
}

fun createMapboxViewport(
    mapView: com.weather.pangea.map.MapView,
    accessToken: String,
    mapOptions: MapViewportOptions,
    mapboxOptions: MapboxViewportOptions,
    callback: (AndroidMapboxViewport) -> Unit,
) {
    MapboxViewportCommon.setupMapboxSettings(mapOptions)
    // getDir creates the directory if it does not exist, with MODE_PRIVATE limiting access to this
    // app.
    val cacheDirectory = mapView.context.getDir("pangea_tile_cache", Context.MODE_PRIVATE)
    // SQLite reads SQLITE_TMPDIR for its temporary files, so pointing it at the private cache
    // directory keeps those files in app storage; overwrite=true replaces any value already set
    // for this process.
    Os.setenv("SQLITE_TMPDIR", cacheDirectory.absolutePath, true)
    // Options are normalized before the basemap URI and camera values are read from them.
    mapOptions.normalize()
    val basemapUri = getBasemapUri(mapOptions)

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
    options.mapOptions = options.mapOptions.toBuilder()
        .crossSourceCollisions(mapboxOptions.crossSourceCollisions)
        .build()

    val mapboxView = androidMapboxFactory.createMapView(accessToken, mapView.context, options)
    mapView.engineView = MapboxEngineView(mapboxView)
    val mapboxMap = mapboxView.mapboxMap
    with(mapboxMap) {
        // HEIGHT_ONLY constrains the camera vertically only, letting the map wrap horizontally
        // across the antimeridian.
        setConstrainMode(ConstrainMode.HEIGHT_ONLY)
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
    // Default ornament placement is captured before setOrnaments overwrites it, so the viewport
    // keeps the original anchors and offsets.
    val ornamentsDefault = mapboxView.getOrnamentsDefault()
    mapboxView.setOrnaments(
        mapboxOptions.attribution,
        mapboxOptions.logo,
        mapboxOptions.compass,
        mapboxOptions.scaleBar,
    )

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

    // A failed basemap load still finishes setup, so the viewport is created and the callback runs
    // on both error and success.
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

private inline fun MapView.getOrnamentsDefault() = MapboxOrnamentDefaults(
    attributionAnchor = attribution.position.gravityToAnchor(),
    attributionOffset = with(attribution) {
        calculateOffset(position.gravityToAnchor(), marginLeft, marginTop, marginRight, marginBottom)
    },
    logoAnchor = logo.position.gravityToAnchor(),
    logoOffset = with(logo) {
        calculateOffset(position.gravityToAnchor(), marginLeft, marginTop, marginRight, marginBottom)
    },
    compassAnchor = compass.position.gravityToAnchor(),
    compassOffset = with(compass) {
        calculateOffset(position.gravityToAnchor(), marginLeft, marginTop, marginRight, marginBottom)
    },
    scaleBarAnchor = scalebar.position.gravityToAnchor(),
    scaleBarOffset = with(scalebar) {
        calculateOffset(position.gravityToAnchor(), marginLeft, marginTop, marginRight, marginBottom)
    },
    metricUnits = scalebar.isMetricUnits,
)

private inline fun MapView.setOrnaments(
    attributionOptions: MapboxAttributionOptions,
    logoOptions: MapboxLogoOptions,
    compassOptions: MapboxCompassOptions,
    scaleBarOptions: MapboxScaleBarOptions,
) {
    with(attribution) {
        updateSettings {
            enabled = attributionOptions.isEnabled
            attributionOptions.anchor?.let { anchor -> position = anchor.toGravity() }
            attributionOptions.offset?.let { offset ->
                val anchor = attributionOptions.anchor ?: position.gravityToAnchor()
                // All four margins are set from one offset, because which margins take effect
                // depends on the anchor.
                calculateMarginLeft(anchor, offset.x).let(::setMarginLeft)
                calculateMarginRight(anchor, offset.x).let(::setMarginRight)
                calculateMarginTop(anchor, offset.y).let(::setMarginTop)
                calculateMarginBottom(anchor, offset.y).let(::setMarginBottom)
            }
        }
    }

    with(logo) {
        updateSettings {
            enabled = logoOptions.isEnabled
            logoOptions.anchor?.let { anchor -> position = anchor.toGravity() }
            logoOptions.offset?.let { offset ->
                val anchor = logoOptions.anchor ?: position.gravityToAnchor()
                calculateMarginLeft(anchor, offset.x).let(::setMarginLeft)
                calculateMarginRight(anchor, offset.x).let(::setMarginRight)
                calculateMarginTop(anchor, offset.y).let(::setMarginTop)
                calculateMarginBottom(anchor, offset.y).let(::setMarginBottom)
            }
        }
    }

    with(compass) {
        updateSettings {
            enabled = compassOptions.isEnabled
            compassOptions.anchor?.let { anchor -> position = anchor.toGravity() }
            compassOptions.offset?.let { offset ->
                val anchor = compassOptions.anchor ?: position.gravityToAnchor()
                calculateMarginLeft(anchor, offset.x).let(::setMarginLeft)
                calculateMarginRight(anchor, offset.x).let(::setMarginRight)
                calculateMarginTop(anchor, offset.y).let(::setMarginTop)
                calculateMarginBottom(anchor, offset.y).let(::setMarginBottom)
            }
            // Compass fading when facing north is bound to hideWhenNotRotated.
            fadeWhenFacingNorth = compassOptions.hideWhenNotRotated
        }
    }

    with(scalebar) {
        updateSettings {
            enabled = scaleBarOptions.isEnabled
            scaleBarOptions.anchor?.let { anchor -> position = anchor.toGravity() }
            scaleBarOptions.offset?.let { offset ->
                val anchor = scaleBarOptions.anchor ?: position.gravityToAnchor()
                calculateMarginLeft(anchor, offset.x).let(::setMarginLeft)
                calculateMarginRight(anchor, offset.x).let(::setMarginRight)
                calculateMarginTop(anchor, offset.y).let(::setMarginTop)
                calculateMarginBottom(anchor, offset.y).let(::setMarginBottom)
            }
            // A null unit preference leaves the scale bar's existing unit setting as it is.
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
    val mapboxProjection = when (mapProjection) {
        MapProjection.MERCATOR -> ProjectionName.MERCATOR
        MapProjection.GLOBE -> ProjectionName.GLOBE
    }
    // The subscription is held in a reference so that whichever of error or success happens first
    // can dispose it; each path calls dispose before its callback.
    val reference = DisposableReference()
    reference.reference = map.subscribeMapLoadingError {
        reference.dispose()
        onError(it.message)
    }.toDisposable()
    map.loadStyle(
        style(basemapUri) {
            +projection(mapboxProjection)
            // A zero-duration transition with placement transitions off applies style changes at
            // once instead of animating them.
            transition = TransitionOptions.Builder()
                .duration(0L)
                .enablePlacementTransitions(false)
                .build()
            // Terrain is added only when it is both defined and non-null; a defined null is
            // handled after loading.
            if (terrainDefinable.defined) {
                terrainDefinable.get()?.let { terrain ->
                    +rasterDemSource("terrain_raster_dem_source") {
                        url(terrain.source)
                        tileSize(terrain.tileSize)
                        minzoom(terrain.zoomRange.first)
                        maxzoom(terrain.zoomRange.last)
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
        // Only an explicitly defined null clears terrain: the style's own terrain and its DEM
        // source are removed, while an undefined value keeps whatever the basemap style ships
        // with.
        if (terrainDefinable.defined && terrainDefinable.get() == null) {
            val oldSourceId = it.getStyleTerrainProperty("source") // Source of the style's own terrain
            // When the style declares no terrain, the source property is UNDEFINED and there is no
            // source id to remove, so only the terrain itself is cleared.
            if (oldSourceId.kind != StylePropertyValueKind.UNDEFINED) {
                it.removeStyleSource(oldSourceId.value.unwrapToTyped<String>())
            }
            it.removeTerrain()
        }
        if (skyDefinable.defined && skyDefinable.get() == null) {
            it.removeAtmosphere()
        }
        // The error subscription is disposed on success as well, so a later loading error for this
        // map cannot call onError after onLoaded has already run.
        reference.dispose()
        onLoaded(it)
    }
}

private fun AtmosphereDslReceiver.setAtmosphere(sky: MapboxSky) {
    // Zero duration and delay make every atmosphere property apply at once.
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
    // Each unset property falls back to the constant passed here, for example 0.5 for
    // horizonBlend.
    horizonBlend(sky.horizonBlend.toZoomExpression(0.5))
    horizonBlendTransition(transitionOptions)
    // Both ends of horizonRange are scaled by 20, e.g. 1..3 becomes a range of 20.0 to 60.0.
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
 * Density is the ratio of physical pixels to dp, e.g. 2.0 on an xhdpi screen.
 */
internal inline fun View.getDensity(): Float {
    return context.resources.displayMetrics.density
}
