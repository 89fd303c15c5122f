/*
 * Shows a set of local radar site layers on a map and, in smart mode, a national radar layer
 * behind them, choosing which site is active as the map changes. Sites named in addLocalRadarSites
 * are looked up in the SDK radar options, get their status icon fetched on the IO dispatcher, and
 * are then handed to the observable list, whose callback builds a LocalRadarLayer and adds it to
 * the map view. Map loaded, move ended, animator stopped and source ready events all lead into
 * handleActiveLocalRadarLayer. Smart mode picks the nearest qualifying online site, and non-smart
 * mode activates the site last focused by a tap or by focusLocalRadar. init must run before
 * setupLayer, and clear cancels the coroutine scope and disposes the map subscriptions.
 */
package com.weather.mapsdk.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapSDKFeatureProtocol
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.SweepArmImageType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnLocalRadarSiteAddedListener
import com.weather.mapsdk.interfaces.OnTWCMapTouchEventCallback
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.models.radar.getBounds
import com.weather.mapsdk.models.radar.toLocalRadarData
import com.weather.mapsdk.utils.NavUtils
import com.weather.mapsdk.utils.WLatLng
import com.weather.mapsdk.utils.WLatLngBounds
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.source.Source
import com.weather.pangea.time.TimeSpan
import java.net.URL
import kotlin.math.min
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class TWCMapSDKLocalRadarLayer(
    private val context: Context,
    val localRadarSites: List<String>,
    private val isSmart: Boolean
    ): TWCMapSDKLayer() {

    companion object
    /**
     * Site id to its layer; a site added again under the same id replaces the entry.
     */
    private val localRadarLayers = mutableMapOf<String, LocalRadarLayer>()
    private val nationalRadarSiteId = "radar"
    private val nationalRadarName = "National Radar"
    /**
     * Empty until callRadarStatusUpdate first runs; it holds a site id or nationalRadarSiteId, so
     * a non-empty value also counts as active while the national radar is shown.
     */
    private var activeRadarSiteId = ""

    private var mapMovedDisposable: Disposable? = null
    private var mapFinishedLoading: Disposable? = null
    private var animationStopped: Disposable? = null
    private val sourceReadyDisposables = CompositeDisposable()
    internal var callback: TWCMapSDKRasterLayer.AnimatorDataCallback? = null
        private set
    private lateinit var twcMapView: TWCMapView
    internal lateinit var mapboxViewport: MapboxViewport
    private var nationalRadarLayer: TWCMapSDKRasterLayer? = null
    /**
     * Set by focusLocalRadar only in non-smart mode; handleNonSmartRadar reads it once and resets
     * it to null.
     */
    private var focusedSiteId: String? = null
    val animatorInfoState = MutableStateFlow<AnimatorInfo?>(null)
    /**
     * Main-thread scope with a SupervisorJob, so one failing site coroutine does not cancel the
     * others; clear cancels it, and a cancelled scope starts no new coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val animatorProgressState = MutableStateFlow(0f)
    /**
     * Both values start at 0.0; with radarVisiblePercent at 0.0, getRadarVisibleCenterDistanceKm
     * tests the padded radar bounds instead of the storm bounds.
     */
    private var radarPaddingKm: Double = 0.0
    private var radarVisiblePercent: Double = 0.0
    private var sweepArmImageTypes: HashMap<String, SweepArmImageType>? = null
    private var onLocalRadarSiteAddedListener: OnLocalRadarSiteAddedListener? = null

    /**
     * Fills the two lateinit fields, so it must be called before setupLayer or any method that
     * touches the map view or viewport.
     */
    internal fun init(mapView: TWCMapView, mapboxViewport: MapboxViewport) {
        this.mapboxViewport = mapboxViewport
        twcMapView = mapView
    }

    /**
     * Blocking download, so it is only called from the IO dispatcher; the image is scaled down to
     * fit the box with its aspect ratio kept, and never up. For example, 160x100 gives ratios 0.5
     * and 0.8, so the scale is 0.5 and the result is 80x50; 40x40 gives ratios of 2, capped at 1,
     * so it is returned as is.
     */
    private fun fetchImage(stringUrl: String, maxWidth: Int = 80, maxHeight: Int = 80): Bitmap? {
        return try {
            val url = URL(stringUrl)
            val bitmap = url.openConnection().getInputStream().use { inputStream ->
                BitmapFactory.decodeStream(inputStream)?:return null
            }

            val originalWidth = bitmap.width
            val originalHeight = bitmap.height

            val widthRatio = maxWidth / originalWidth.toFloat()
            val heightRatio = maxHeight / originalHeight.toFloat()
            val scale = min(widthRatio, min(heightRatio, 1f))
            val newWidth = (originalWidth * scale).toInt()
            val newHeight = (originalHeight * scale).toInt()
            if (newWidth != originalWidth || newHeight != originalHeight) {
                Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            } else {
                bitmap
            }
        } catch (e: Exception) {
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
                Log.e("MapSDKv2", "${TWCMapSDKLocalRadarLayer::class.java.simpleName}: fetch image error: ${e.message}")
            null
        }
    }

    /**
     * The callback acts only when state is true, which is what this list passes on an add. In
     * smart mode the national layer is created before the first site layer, so every site layer
     * receives a reference to it.
     */
    private val listOfLocalRadarData = ObservableRadarList { radar, state ->
        if (state) {
            if (nationalRadarLayer == null) {
                if (isSmart) addNationalRadar()
            }
            val localRadarLayer = LocalRadarLayer(context, radar, nationalRadarLayer, sweepArmImageTypes?.get(radar.siteId))
            localRadarLayer.setParentLayer(this@TWCMapSDKLocalRadarLayer)
            localRadarLayers[radar.siteId] = localRadarLayer
            twcMapView.addLayer(localRadarLayer)
            // Collecting the site's sources here lets handleSourceReadiness wait for them.
            pangeaSources.addAll(localRadarLayer.pangeaSources)
            onLocalRadarSiteAddedListener?.localRadarSiteAdded(radar.siteId)
        }
    }

    /**
     * Authentication is checked inside the loop, so an unauthenticated SDK throws on the first
     * site. A site id that matches no radar, or more than one, makes singleOrNull return null and
     * is only logged.
     */
    fun addLocalRadarSites(localRadarSites: List<String>) {
        localRadarSites.forEach { site ->
            if (!TWCMapSDK.isAuthenticated())
                throw TWCMapException("MapSDK is not authenticated.")

            val radarList = (TWCMapSDK.optionsHolder[TWCOptions.LocalRadarOptions] as RadarStatusResponse).localRadars
            val radar = radarList.singleOrNull { it.siteId == site }
            if (radar != null) {
                // Runs on Main; after the IO step the list add and the readiness subscription
                // happen back on Main, where the map view is changed.
                scope.launch {
                    try {
                        var data = radar.toLocalRadarData()
                        // Perform the additional work on IO thread
                        data = withContext(Dispatchers.IO) {
                            updateAdditionProperties(data)
                        }
                        listOfLocalRadarData.add(data)
                        handleSourceReadiness()
                    } catch (e: Throwable) {
                        val radarSiteError = "Failed to add local radar site, Invalid site: $site: ${e.message}"
                        if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
                            Log.e("MapSDKv2", "${CoroutineScope::class.java.simpleName}: $radarSiteError")
                    }
                }
            } else {
                val radarSiteError = "Failed to add local radar site, Invalid site: $site"
                if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
                    Log.e("MapSDKv2", "${TWCMapSDKLocalRadarLayer::class.java.simpleName}: $radarSiteError")
            }
        }
    }

    /**
     * The scope is cancelled first so that no pending site addition or radar choice runs after the
     * subscriptions are gone.
     */
    internal override fun clear() {
        try {
            scope.cancel()
        } catch (e: Throwable) {
            val error = "scope cancel error: ${e.message}"
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
                Log.e("MapSDKv2", "${TWCMapSDKLocalRadarLayer::class.java.simpleName}: $error")
        }
        // The subscriptions are released so that map events no longer reach a cleared layer.
        mapMovedDisposable?.dispose()
        mapFinishedLoading?.dispose()
        animationStopped?.dispose()
        sourceReadyDisposables.dispose()
    }

    /**
     * Each known site is taken out of the map before its layer is torn down; unknown ids are only
     * logged.
     */
    fun removeLocalRadarSites(localRadarSites: List<String>) {
        localRadarSites.forEach { site ->
            if (localRadarLayers.containsKey(site)) {
                localRadarLayers.remove(site)?.let { removeRadarLayer(it) }
            } else {
                val removeRadarSiteError = "Failed to remove local radar site: $site do not exist"
                if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
                    Log.e("MapSDKv2", "${TWCMapSDKLocalRadarLayer::class.java.simpleName}: $removeRadarSiteError")
            }
        }
    }

    /**
     * Sites are added asynchronously, so the returned pangeaLayers list may not yet hold their
     * layers; the event handlers are subscribed right away so that later changes reach them.
     */
    internal override fun setupLayer(): List<Layer> {
        addLocalRadarSites(this.localRadarSites)
        handleMapLoadedEvent()
        handleMapMoveEndedEvent()
        handleMarkerTapEvent()
        handleAnimationStopEvent()
        return pangeaLayers
    }

    /**
     * After the camera animation stops, smart mode either rotates the arm of the nearest site that
     * is already active or switches activation to that site; when no site qualifies, nothing
     * changes. Non-smart mode only rotates the arm of the active site.
     */
    private fun handleAnimationStopEvent() {
        animationStopped = mapboxViewport.animator.stopped.subscribe {
            if(isSmart) {
                val layer = this.onCameraIdle()
                layer?.let { currentLayer ->
                    if (currentLayer.isActive)
                        currentLayer.rotateSweepingArm()
                    else {
                        localRadarLayers[activeRadarSiteId]?.let { it.isActive = false }
                        activateLocalRadar(currentLayer)
                    }
                }
            } else {
                localRadarLayers[activeRadarSiteId]?.rotateSweepingArm()
            }
        }
    }

    /**
     * Created at most once, on the first site added in smart mode, and given this layer as its
     * parent.
     */
    private fun addNationalRadar() {
        nationalRadarLayer = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar).apply {
            this.setParentLayer(this@TWCMapSDKLocalRadarLayer)
        }
        nationalRadarLayer?.let {
            twcMapView.addLayer(it)
            pangeaSources.addAll(it.pangeaSources)
        }
    }

    /**
     * Among online sites, returns the one whose location is closest to the view center. Sites that
     * fail the visibility test score Double.MAX_VALUE and never win, because the comparison is
     * strict. With A at 40 km and B at 25 km, B is chosen; if every site fails, dist stays at
     * MAX_VALUE and null is returned.
     */
    private fun onCameraIdle(): LocalRadarLayer? {
        val visibleRegionBounds = WLatLngBounds(
            mapboxViewport.bounds.northEast,
            mapboxViewport.bounds.southWest
        )
        var layer: LocalRadarLayer? = null
        var dist = Double.MAX_VALUE
        localRadarLayers.forEach { entry ->
            val currentLayer = entry.value
            currentLayer.let {
                val data = it.localRadar
                if (data.isOnline) {
                    val distToCameraCenter = getRadarVisibleCenterDistanceKm(data, visibleRegionBounds)
                    if (distToCameraCenter < dist) {
                        dist = distToCameraCenter
                        layer = currentLayer
                    }
                }
            }
        }
        return if (dist != Double.MAX_VALUE)
            layer else null
    }

    // Distance from the radar site to the viewport center, or Double.MAX_VALUE when the radar does not qualify for the view
    private fun getRadarVisibleCenterDistanceKm(data: LocalRadarData, bounds: WLatLngBounds): Double {
        // The storm box radius is the range over ground times the visible percent, rounded; for
        // example, 230 at 0.5 gives 115.
        val visibleStormBounds = data.getBounds(false, round(data.rangeOverGround * radarVisiblePercent))
        val radarBounds = data.getBounds(true, radarPaddingKm)
        // A site qualifies only when no corner of its padded box lies inside the view. In
        // addition, with the percent at 0.0 the padded box must hold the whole view, and otherwise
        // the view must hold every corner of the storm box.
        val smartRadarVisibility = if (radarVisiblePercent == 0.0) {
            !bounds.containsPart(radarBounds) && radarBounds.containsAll(bounds)
        } else {
            !bounds.containsPart(radarBounds) && bounds.containsAll(visibleStormBounds)
        }
        return if (smartRadarVisibility) {
            NavUtils.kilometersBetweenLatLng(data.latitude, data.longitude, bounds.center.latitude, bounds.center.longitude)
        } else {
            Double.MAX_VALUE
        }
    }

    /**
     * Tests only the four corners of the given box, so two boxes crossing like a plus sign, with
     * no corner inside, give false.
     */
    private fun WLatLngBounds.containsPart(bounds: WLatLngBounds): Boolean {
        val northWest = WLatLng(bounds.northeast.latitude, bounds.southwest.longitude)
        val southEast = WLatLng(bounds.southwest.latitude, bounds.northeast.longitude)
        return this.contains(bounds.northeast) || this.contains(bounds.southwest)
                || this.contains(northWest) || this.contains(southEast)
    }

    /**
     * True only when all four corners of the given box lie inside the receiver.
     */
    private fun WLatLngBounds.containsAll(bounds: WLatLngBounds): Boolean {
        val northWest = WLatLng(bounds.northeast.latitude, bounds.southwest.longitude)
        val southEast = WLatLng(bounds.southwest.latitude, bounds.northeast.longitude)
        return this.contains(bounds.northeast) && this.contains(bounds.southwest)
                && this.contains(northWest) && this.contains(southEast)
    }

    /**
     * One-shot handler: the subscription disposes itself after the first loaded event.
     */
    private fun handleMapLoadedEvent() {
        mapFinishedLoading = mapboxViewport.loaded.subscribe {
            handleActiveLocalRadarLayer()
            mapFinishedLoading?.dispose()
        }
    }

    /**
     * Does nothing for an offline or already active layer. Otherwise it sizes the sweep arm to the
     * current zoom, hides the national radar in smart mode and records the site as active.
     */
    private fun activateLocalRadar(layer: LocalRadarLayer) {
        if (layer.localRadar.isOnline && !layer.isActive) {
            layer.scaleSweepArmLength(layer.localRadar, mapboxViewport.zoomLevel)
            layer.isActive = true
            if (isSmart) nationalRadarLayer?.opacity = 0.0
            callRadarStatusUpdate(layer.localRadar.siteId, layer.localRadar.market?.name.toString())
        }
    }

    private fun handleActiveLocalRadarLayer() {
        if (isSmart) handleSmartRadar() else handleNonSmartRadar()
    }

    /**
     * Runs on Main and consumes the focused id once. A different active site is turned off first,
     * and the focus is cleared even when the id has no layer.
     */
    private fun handleNonSmartRadar() {
        scope.launch(Dispatchers.Main) {
            focusedSiteId?.let { siteId ->
                localRadarLayers[siteId]?.let { selectedLayer ->
                    if (activeRadarSiteId.isNotEmpty() && activeRadarSiteId != siteId) {
                        localRadarLayers[activeRadarSiteId]?.let { it.isActive = false }
                    }
                    activateLocalRadar(selectedLayer)
                }
                focusedSiteId = null
            }
        }
    }

    /**
     * The active id is read after the nearest site is found, then the cases are handled in order.
     * When a site is found, a different active site is deactivated first; the active site itself
     * goes through activateLocalRadar, which does nothing for an already active layer, and an
     * active id with no layer, such as the national one, goes straight to activation. When no site
     * is found, the national radar is recorded as active and shown again.
     */
    private fun handleSmartRadar() {
        scope.launch {
            // On the main thread, where the site layers are added and removed.
            val layer = withContext(Dispatchers.Main) {
                this@TWCMapSDKLocalRadarLayer.onCameraIdle()
            }
            // Check if any site is currently active before switching
            val isSiteActive = activeRadarSiteId.isNotEmpty()
            withContext(Dispatchers.Main) {
                // Decide which radar to show:
                // 1. If a site is found and available, show it.
                // 2. Otherwise, fallback to national radar.
                if (layer != null && isSiteActive) {
                    localRadarLayers[activeRadarSiteId]?.let {
                        if (it != layer) {
                            it.isActive = false
                            activateLocalRadar(layer)
                        } else activateLocalRadar(layer)
                    } ?: run { activateLocalRadar(layer) }
                } else if (layer != null && !isSiteActive) {
                    activateLocalRadar(layer)
                } else if (layer == null && isSiteActive) {
                    localRadarLayers[activeRadarSiteId]?.let { it.isActive = false }
                    callRadarStatusUpdate(this@TWCMapSDKLocalRadarLayer.nationalRadarSiteId,  this@TWCMapSDKLocalRadarLayer.nationalRadarName)
                    // Restores the national radar to this layer's own opacity, undoing the 0.0 set
                    // in activateLocalRadar.
                    nationalRadarLayer?.opacity = opacity
                } else {
                    callRadarStatusUpdate(this@TWCMapSDKLocalRadarLayer.nationalRadarSiteId,  this@TWCMapSDKLocalRadarLayer.nationalRadarName)
                    nationalRadarLayer?.opacity = opacity
                }
            }
        }
    }

    /**
     * Acts only when the active id changes; a playing animation is stopped at that point, so
     * frames do not continue across a switch of source.
     */
    private fun callRadarStatusUpdate(activeRadarSiteId: String, radarSiteName: String) {
        if (this.activeRadarSiteId!= activeRadarSiteId) {
            this.activeRadarSiteId = activeRadarSiteId
            val isPlaying = mapboxViewport.animator.isPlaying
            if (isPlaying) twcMapView.stop()
        }
    }

    /**
     * Runs on every move end, unlike the loaded handler, which runs once.
     */
    private fun handleMapMoveEndedEvent() {
        mapMovedDisposable = mapboxViewport.moveEnded.subscribe {
            handleActiveLocalRadarLayer()
        }
    }

    /**
     * The property values are turned into strings, so a missing site_id becomes "null", matches no
     * site, and makes focusLocalRadar return early; every matching tapped feature is focused in
     * turn.
     */
    private fun handleMarkerTapEvent() {
        twcMapView.setInternalTouchListener(object : OnTWCMapTouchEventCallback {
            override fun onTap(features: List<TWCMapSDKFeatureProtocol>) {
                features.forEach { point ->
                    if (point.properties["feature_type"].toString() == "LocalRadarLayer") {
                        focusLocalRadar(point.properties["site_id"].toString(), true)
                    }
                }
            }
        })
    }

    /**
     * In non-smart mode the id is stored before it is checked, so an unknown id still reaches
     * handleNonSmartRadar, which then drops it. An offline site, or one with zero range, is only
     * centered and the animate flag applies. Otherwise the padded bounds, shrunk by getOutsideBox,
     * are fitted over 750 ms whatever animate says.
     */
    fun focusLocalRadar(siteId: String, animate: Boolean) {
        if (!isSmart) focusedSiteId = siteId
        val localRadar = localRadarLayers[siteId]?.localRadar
        val rangeOverGroundMeters = localRadar?.rangeOverGround
        if (localRadar == null || rangeOverGroundMeters == null) {
            return
        }
        val rangeOverGround = rangeOverGroundMeters * 1000
        if (rangeOverGround == 0.0 || !localRadar.isOnline) {
            twcMapView.setMapCenter(localRadar.latitude, localRadar.longitude, animate)
            return
        } else {
            val bounds = localRadar.getBounds(true, radarPaddingKm-10)
            val outsideBox = getOutsideBox(bounds, (twcMapView.width.toDouble()/twcMapView.height))
            val options = AnimationOptions(TimeSpan(milliseconds = 750L), true, true)
            mapboxViewport.fit(outsideBox, options = options)
        }
    }

    /**
     * Shrinks the half-extents around the center by the smaller of the view's aspect ratio and its
     * inverse. A 1080x1920 view gives 0.5625, so a 2 degree half-height becomes 1.125; a 1920x1080
     * view gives the same factor. A zero width or height gives a factor of 0 and a box of zero
     * size.
     */
    private fun getOutsideBox(originalBounds: WLatLngBounds, aspectRatio: Double): GeoBounds {
        val styleRatio = if (aspectRatio > 1) 1 / aspectRatio else aspectRatio
        val centerLatitude = originalBounds.center.latitude
        val centerLongitude = originalBounds.center.longitude
        val latitudeDifference = (originalBounds.northeast.latitude - centerLatitude) * styleRatio
        val longitudeDifference = (originalBounds.northeast.longitude - centerLongitude) * styleRatio
        return GeoBounds(
            centerLongitude - longitudeDifference,
            centerLatitude - latitudeDifference,
            centerLongitude + longitudeDifference,
            centerLatitude + latitudeDifference
        )
    }

    /**
     * The site layer is cleared before its map objects are removed. Only raster, feature and
     * overlay layers have a source to deactivate and remove; every layer is deactivated and
     * removed from the viewport by id before the lists are emptied.
     */
    private fun removeRadarLayer(layer: LocalRadarLayer) {
        layer.clear()
        layer.pangeaLayers.forEach {
            var s: Source? = null
            when (it) {
                is RasterLayer -> {
                    s = it.source
                }
                is FeatureLayer -> {
                    s = it.source
                }
                is OverlayLayer -> {
                    s = it.source
                }
            }
            s?.deactivate()
            s?.let { mapboxViewport.sources.remove(it.id) }
            it.deactivate()
            mapboxViewport.layers.remove(it.id)
        }
        layer.pangeaSources.clear()
        layer.pangeaLayers.clear()
        twcMapView.removeLayer(layer)
    }

    /**
     * Takes the site layers and the national layer off the map, while their entries here stay in
     * place.
     */
    internal fun removeTWCMapSDKLocalRadarLayer() {
        // Every site shown is removed, those added later through addLocalRadarSites too.
        for(siteId in localRadarLayers.keys) {
            val localRadarLayer = localRadarLayers[siteId]
            localRadarLayer?.let { removeRadarLayer(it) }
        }
        nationalRadarLayer?.let { twcMapView.removeLayer(it) }
    }

    /**
     * Each source triggers a new radar choice only once every collected source reports ready, so a
     * single source becoming ready while others load does nothing.
     */
    private fun handleSourceReadiness() {
        // Each site added subscribes anew to all sources, in place of the earlier subscriptions.
        sourceReadyDisposables.clear()
        pangeaSources.forEach { source ->
            sourceReadyDisposables += source.ready.subscribe {
                if (pangeaSources.any { sources -> !sources.isReady }) return@subscribe
                handleActiveLocalRadarLayer()
            }
        }
    }

    /**
     * The icon URL is picked by the site's online status and the bitmap goes into the matching
     * field; a null URL or a failed fetch leaves that field null. The same data object is changed
     * and returned.
     */
    private suspend fun updateAdditionProperties(data: LocalRadarData): LocalRadarData {
        var icon: Bitmap? = null
        withContext(Dispatchers.IO) {
            icon = (if (data.isOnline) data.onlineIconUrl else data.offlineIconUrl)?.let { fetchImage(it) }
        }
        if (data.isOnline) data.onlineIcon = icon
        else data.offlineIcon = icon
        return data
    }

    /** Whether one of the sites is shown. */
    internal fun isLocalRadarActive() = localRadarLayers.values.any { it.isActive }

    fun setAnimatorDataCallback(callback: TWCMapSDKRasterLayer.AnimatorDataCallback) {
        this.callback = callback
    }

    /**
     * The listener is called on Main each time a site layer has been added to the map view.
     */
    fun setLocalRadarSiteAddedListener(listener: OnLocalRadarSiteAddedListener) {
        this.onLocalRadarSiteAddedListener = listener
    }
}
