package com.weather.mapsdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout

import androidx.core.view.drawToBitmap
import androidx.lifecycle.LifecycleOwner

import com.weather.mapsdk.enums.CustomAttributionAnchor
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnTWCMapMarkerTapCallback
import com.weather.mapsdk.interfaces.OnTWCMapMoveEndListener
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.interfaces.OnTWCMapStyleResolveCallback
import com.weather.mapsdk.interfaces.OnTWCMapTouchEventCallback
import com.weather.mapsdk.interfaces.TWCMapSDKEventCallbacks
import com.weather.mapsdk.layers.LocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.models.Offset
import com.weather.mapsdk.models.TWCMapSDKMarker
import com.weather.mapsdk.models.radar.LocalRadar
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.utils.LocationHelper
import com.weather.mapsdk.utils.WLatLng
import com.weather.mapsdk.utils.getLayerIdsBetween
import com.weather.mapsdk.utils.loadBitmapFrom
import com.weather.mapsdk.utils.replace
import com.weather.pangea.core.Point
import com.weather.pangea.core.Round
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewport
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.map.ViewOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.mapbox.geo.MapboxGeoLayer
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.time.Animator
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.visual.add

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Carries layers, properties and events required for a Map view.
 */
class TWCMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private val defaultMapCenter = GeoPoint(-71.2, 42.5)
    }

    private lateinit var mapView: MapView
    private var mapOptions: MapOptions? = null
    private var mapMoveEndCallback: OnTWCMapMoveEndListener? = null
    lateinit var mapboxViewport: MapboxViewport

    val MARKER_PREFIX = "user_"
    val MARKER_POSTFIX = "_marker"
    val validMarkerPattern = Regex("""^${MARKER_PREFIX}(.*)${MARKER_POSTFIX}$""")
    var mapTouchEventCallback: OnTWCMapTouchEventCallback? = null
    var mapTouchEventCallbackInternal: OnTWCMapTouchEventCallback? = null
    private var mapMarkerTapCallback: OnTWCMapMarkerTapCallback? = null
    private val activeRasterLayers = mutableListOf<TWCMapSDKRasterLayer>()

    /**
     * Customize the puck's location image by providing a drawable resource.
     * This will update the puck style based on the provided resource.
     */
    var puckLocationImage =  R.drawable.current_selected_location
        set(value) {
            field = value
            setGPSLocationImage(value)
        }

    /**
     * Allows for customizing the puck's User location image by specifying a custom icon.
     * This will update the style based on the provided icon.
     */
    var puckUserLocationImage = R.drawable.current_selected_location
        set(value) {
            field = value
            setUserLocationImage(value)
        }

    private var gpsLocationBitmap: Bitmap? = context.loadBitmapFrom(puckLocationImage)
    /**
     * Both bitmaps start from puckLocationImage; the user puck bitmap only differs once a
     * setUserLocationImage overload is called.
     */
    private var userLocationBitmap: Bitmap? = context.loadBitmapFrom(puckLocationImage)

    /**
     * Adds a layer over the map.
     *
     * @param twcMapSDKLayer The layer to add to the map.
     * @return Boolean indicating the success of the operation.
     */
    fun addLayer(twcMapSDKLayer: TWCMapSDKLayer): Boolean {
        var isLayerUpdated = false

        if (isSupportedLayerType(twcMapSDKLayer)) {

            val isLocalRadarlayer = twcMapSDKLayer is TWCMapSDKLocalRadarLayer
            // A local radar layer with no sites is rejected before any init or setup runs, so
            // nothing is added to the viewport.
            if (isLocalRadarlayer && twcMapSDKLayer.localRadarSites.isEmpty()) {
                logIfRequired("Add layer failed, No valid local radar sites found", TWCLogLevel.Error)
                return false
            }

            if (twcMapSDKLayer is TWCMapSDKFeatureLayer) {
                when (twcMapSDKLayer.type) {
                    TWCMapSDKFeatureLayerType.Lightning -> {
                        val latitude = twcMapSDKLayer.type.geoPoint.latitude
                        val longitude = twcMapSDKLayer.type.geoPoint.longitude
                        // Lightning layers need a valid latitude and longitude on their type; if
                        // it fails the method returns false before the styler is initialised or
                        // any layer is added.
                        if (!LocationHelper.isValidLatLong(latitude, longitude))
                            return false
                    }
                    else -> {/*NoOp*/}
                }
                // The styler needs the viewport, so this must run before setupLayer builds the
                // pangea layers.
                twcMapSDKLayer.initStyler(context, mapboxViewport)
            }

            if (twcMapSDKLayer is LocalRadarLayer) {
                twcMapSDKLayer.init(mapboxViewport)
            }
            if (isLocalRadarlayer) {
                twcMapSDKLayer.init(this, mapboxViewport)
            }

            // setupLayer runs after every type-specific init above, so the layers it builds see
            // the viewport.
            val pangeaLayers = twcMapSDKLayer.setupLayer()

            pangeaLayers.forEach { layer ->
                val source = when (layer) {
                    is FeatureLayer -> layer.source
                    is RasterLayer -> layer.source
                    is OverlayLayer -> layer.source
                    else -> null
                }

                source?.let {
                    mapboxViewport.sources.add(it.id, it)
                }

                // Feature layers and overlay layers are appended on top of the stack; every other
                // pangea layer is inserted at the index of "Basemap Road Layers", so it draws
                // under the basemap's road and label layers.
                isLayerUpdated = if (twcMapSDKLayer is TWCMapSDKFeatureLayer || layer is OverlayLayer) {
                    mapboxViewport.layers.add(layer.id, layer)
                } else {
                    mapboxViewport.layers.insert(layer.id, layer,
                        index = mapboxViewport.layers.indexOf("Basemap Road Layers"))
                }

                // A source or layer is activated only after the viewport accepted the layer; a
                // rejected add leaves both inactive.
                if (isLayerUpdated) {
                    source?.activate()
                    layer.activate()
                }
            }

            // isLayerUpdated holds only the result of the last pangea layer in the loop, so an
            // earlier failed add is not shown in the return value or in this log.
            val message = "Layer added -> [$isLayerUpdated]"
            logIfRequired(message, TWCLogLevel.Info)

            // If the added layer is raster layer then add animator for the layer
            if (twcMapSDKLayer is TWCMapSDKRasterLayer) {

                // Tracking the layer here lets a later animationMode change reconfigure it;
                // removeLayer takes it out of this list again.
                activeRasterLayers.add(twcMapSDKLayer)
                twcMapSDKLayer.setMapViewReference(this)

                // A raster layer may yield observed and future pangea layers; only the first of
                // each kind drives the animator, and either may be null.
                val observedLayers = pangeaLayers.filter { TWCMapSDKRasterLayer.isObservedLayer(it.id) }
                val futureLayers = pangeaLayers.filter { TWCMapSDKRasterLayer.isFutureLayer(it.id) }

                val observed = observedLayers.firstOrNull() as? RasterLayer
                val observedSource = observed?.source as? SunRasterSource

                val forecast = futureLayers.firstOrNull() as? RasterLayer
                val forecastSource = forecast?.source as? SunRasterSource

                // The animator is configured once now and again whenever the observed or forecast
                // source reports a change.
                addAnimator(twcMapSDKLayer, observedSource, observed, forecastSource, forecast)
                val timeFormat = android.text.format.DateFormat.getTimeFormat(context)

                twcMapSDKLayer.attach(mapboxViewport.animator, timeFormat)

                // Each animator state change is copied into the layer's state holders, so
                // observers of those states see frame, time and progress updates.
                twcMapSDKLayer.stateChanged.subscribe { info ->
                    twcMapSDKLayer.animatorInfoState.value = info
                    twcMapSDKLayer.animatorProgressState.value = info.progress
                    val message = "MapAnimation -> TotalFrames[${info.frameCount}], CurrentFrame[${info.frameNumber}],"+
                                  " At[${info.time}], HavingProgress[${info.progress}], Playing[${info.isPlaying}]"
                    logIfRequired(message, TWCLogLevel.Info)
                }
            }
        } else
            context.getString(R.string.no_layer_access).also {
                logIfRequired(it, TWCLogLevel.Error)
            }

        return isLayerUpdated
    }

    /**
     * Removes a specified layer from the map.
     *
     * @param twcMapSDKLayer The layer to be removed from the map.
     */
    fun removeLayer(twcMapSDKLayer: TWCMapSDKLayer) {
        // Local radar layers run their own teardown before the shared clear and removal below.
        if(twcMapSDKLayer is TWCMapSDKLocalRadarLayer) twcMapSDKLayer.removeTWCMapSDKLocalRadarLayer()

        // Remove layer from active raster layers list if it's a raster layer
        if (twcMapSDKLayer is TWCMapSDKRasterLayer) {
            activeRasterLayers.remove(twcMapSDKLayer)
        }

        // clear runs first; the pangea layer and source lists are still iterated below and are
        // emptied only after removal.
        twcMapSDKLayer.clear()

        var isLayerDeleted = false

        twcMapSDKLayer.pangeaLayers.forEach { layer ->
            val source = when (layer) {
                is FeatureLayer -> layer.source
                is RasterLayer -> layer.source
                is OverlayLayer -> layer.source
                else -> null
            }

            // Each source is deactivated before it is taken out of the viewport, and each layer is
            // deactivated before it is removed.
            source?.deactivate()
            source?.let {
                mapboxViewport.sources.remove(it.id)
            }

            layer.deactivate()
            // As in addLayer, only the last layer's removal result is kept, so the logged flag
            // reflects just that layer.
            isLayerDeleted = mapboxViewport.layers.remove(layer.id)
        }

        // Emptying these lists after removal means a second removeLayer call on the same layer
        // finds nothing to remove.
        twcMapSDKLayer.pangeaSources.clear()
        twcMapSDKLayer.pangeaLayers.clear()

        val message = "Layer removed -> [$isLayerDeleted]"
        logIfRequired(message, TWCLogLevel.Info)
    }


    /**
     * Changes the Animation Mode used by Observed and Future Raster Layer to combined or separately.
     *
     * When the mode changes, all active raster layers are reconfigured with the new mode.
     * This has no effect on the layers if the MapView is not yet initialized.
     *
     * @param value The desired TWCMapSDKAnimationMode to set.
     */
    private var _animationMode: TWCMapSDKAnimationMode = TWCMapSDKAnimationMode.COMBINED
    var animationMode: TWCMapSDKAnimationMode
        get() = _animationMode
        set(value) {
            // Setting the same mode again does nothing, so existing raster layers are not
            // reconfigured without need.
            if (_animationMode != value) {
                val message = "Animation mode changed from $_animationMode to $value"
                logIfRequired(message, TWCLogLevel.Info)

                _animationMode = value
                // If the map is not ready or no raster layer is active, only the stored mode
                // changes; layers added later get their setup through addAnimator.
                reconfigureRasterLayersForAnimationMode(value)
            }
        }

    /**
     * Sets the position of the Mapbox Logo and Attribution information.
     *
     * @param activity If given, offsets beyond the device size are moved to the middle of the screen.
     * @param anchor The custom anchor point for positioning the logo and attribution.
     * @param offset The offset from the anchor point where the logo and attribution will be displayed.
     * @param swap If `true`, the Mapbox Logo and Attribution text positions will be swapped.
     */
    fun setAttributionLogoPosition(activity: Activity?, anchor: CustomAttributionAnchor, offset: Offset, swap: Boolean) {
        // Offsets are written to the viewport's attribution and logo, so the call is ignored with
        // an error log until both views exist.
        if (!isMapViewInitialized()) {
            logIfRequired("MapView not initialized", TWCLogLevel.Error)
            return
        }
        mapboxViewport.attribution.anchor = anchor.toPangea()
        mapboxViewport.logo.anchor = anchor.toPangea()

        // Fixed widths in dp, converted to pixels, keep the logo and attribution from overlapping;
        // for example 26 dp is 78 px at density 3.0.
        val logoWidth : Float = dpToPx(context, 26.0f)
        val attributionWidth : Float = dpToPx(context, 88.0f)

        var x = offset.xPosition
        var y = offset.yPosition

        if (activity != null) {
            val deviceSize = getDeviceWidthAndHeight(activity)
            // An offset larger than the usable window size is reset to half of that size on that
            // axis; for example x = 5000 on a 1080 px wide window becomes 540.
            if (x > deviceSize.first) x = deviceSize.first/2
            if (y > deviceSize.second) y = deviceSize.second/2
        }

        // When swap is set, the attribution is pushed out past the logo by the attribution width;
        // otherwise the logo is pushed out past the attribution by the logo width.
        if (swap) {
            mapboxViewport.attribution.offset = Point(attributionWidth + x.toDouble(), y.toDouble())
            mapboxViewport.logo.offset = Point(x.toDouble(), y.toDouble())
        } else {
            mapboxViewport.attribution.offset = Point(x.toDouble(), y.toDouble())
            mapboxViewport.logo.offset = Point(x.toDouble() + logoWidth, y.toDouble())
        }
    }

    /*
    * Sets the latitude and longitude, zoom level for the map viewport
    */
    fun setMapCenter(latitude: Double, longitude: Double, zoomLevel: Double, animate: Boolean?) {

        val viewOptions = ViewOptions()
            .withGeoCenter(GeoPoint(longitude, latitude))
            .withZoomLevel(zoomLevel)

        // Only an explicit true animates; null or false moves the map at once.
        if (animate == true) {
            val animator = AnimationOptions(
                duration = TimeSpan(milliseconds = 750), easeIn = true, easeOut = true
            )
            mapboxViewport.move(viewOptions, animator)
        } else {
            mapboxViewport.move(viewOptions)
        }

        val message = "Center updated to: [$latitude,$longitude] with ZoomLevel: $zoomLevel"
        logIfRequired(message, TWCLogLevel.Info)
    }

    /**
     * This overload changes the centre only and leaves the zoom level as it is.
     */
    fun setMapCenter(latitude: Double, longitude: Double, animate: Boolean? = false) {

        if (animate == true) {
            val animator = AnimationOptions(
                duration = TimeSpan(milliseconds = 750), easeIn = true, easeOut = true
            )

            mapboxViewport.center(center = GeoPoint(longitude, latitude), options = animator)

        } else {
            mapboxViewport.center(center = GeoPoint(longitude, latitude))
        }

        val message = "Center updated to: [$latitude,$longitude]"
        logIfRequired(message, TWCLogLevel.Info)

    }

    /*
   * Set the style so that map can load based on the style
   */
    fun setStyle(style: TWCMapSDKStyle, onMapStyleResolveCallback: OnTWCMapStyleResolveCallback?) {
        // Before the map is initialised this call does nothing and logs nothing.
        if (isMapViewInitialized()) {
            val customStyles = listOf(TWCMapSDKStyle.Custom1, TWCMapSDKStyle.Custom2, TWCMapSDKStyle.Custom3)
            // The three custom styles have no fixed URI, so the callback must supply one; a
            // missing callback or a null style value throws TWCMapException.
            if (customStyles.contains(style)) {
                changeBasemap(mapboxViewport, onMapStyleResolveCallback?.styleValue()
                    ?: throw TWCMapException("Custom Style requires [OnTWCMapStyleResolveCallback] to be passed as an argument"))
                val message = "Style updated to: ${onMapStyleResolveCallback?.styleValue()}"
                logIfRequired(message, TWCLogLevel.Info)
                return
            }
            changeBasemap(mapboxViewport, style.styleUri)
            val message = "Style updated to: ${style.styleUri}"
            logIfRequired(message, TWCLogLevel.Info)
        }
    }

    /*
     * Sets the zoom level for the map. The animation is set to false by default
     */
    fun setZoomLevel(zoomLevel: Double, animate: Boolean = false) {

        if (animate) {
            val animator = AnimationOptions(
                duration = TimeSpan(milliseconds = 750), easeIn = true, easeOut = true
            )

            mapboxViewport.zoom(zoomLevel, options = animator)
        } else {
            mapboxViewport.zoom(zoomLevel)
        }
        val message = "Zoom-level updated to: $zoomLevel"
        logIfRequired(message, TWCLogLevel.Info)
    }

    /**
     * Sets the user preference for temperature units.
     *
     * @param value Indicates whether to use Celsius or Fahrenheit.
     */
    fun setUnits(value: TWCMapSDKUnits)  {
        // The unit is saved in private shared preferences, so it outlives this view and is shared
        // by every TWCMapView in the app.
        val preferences = context.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE)
        preferences?.edit()?.apply {
            putInt(
                "TEMP_UNIT",
                value.value
            )?.apply()
        }?.apply()
    }

    /**
     * Gets the user preference for temperature units.
     */
    fun getUnits(): TWCMapSDKUnits {
        val preferences = context.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE)
        // When nothing has been stored yet, the value 1 is passed to fromInt.
        return TWCMapSDKUnits.fromInt(preferences?.getInt("TEMP_UNIT", 1) ?: 1)
    }

    /**
     * Set the GPS Location image for the MapView using a drawable resource.
     *
     * @param drawableId The resource id of the drawable to be used as GPS Location image.
     */
    fun setGPSLocationImage(drawableId: Int) {
        val bitmap = context.loadBitmapFrom(drawableId)
        // A drawable that cannot be loaded as a bitmap leaves the current image and the style
        // unchanged.
        if (bitmap != null) {
            gpsLocationBitmap = bitmap
            TWCMapSDK.getInstance(context).updateLocationLayerImageStyle(mapboxViewport, bitmap)
        }
    }

    /**
     * Set the GPS Location image for the MapView using a bitmap.
     *
     * @param bitmap The bitmap to be used as GPS Location image.
     */
    fun setGPSLocationImage(bitmap: Bitmap?) {
        if (bitmap != null) {
            gpsLocationBitmap = bitmap
            TWCMapSDK.getInstance(context).updateLocationLayerImageStyle(mapboxViewport, bitmap)
        }
    }

    /**
     * Set the GPS Location image for the MapView using a View.
     *
     * @param view The View to be used as GPS Location image.
     */
    fun setGPSLocationImage(view: View?) {
        // drawToBitmap needs the view to have been laid out; a null view leaves the current image
        // unchanged.
        val bitmap = view?.drawToBitmap()
        if (bitmap != null) {
            gpsLocationBitmap = bitmap
            TWCMapSDK.getInstance(context).updateLocationLayerImageStyle(mapboxViewport, bitmap)
        }
    }

    /**
     * Sets the User location image for the MapView, utilizing a drawable resource.
     *
     * @param drawableId The resource ID of the drawable to be utilized as the User location image.
     */
    fun setUserLocationImage(drawableId: Int) {
        val bitmap = context.loadBitmapFrom(drawableId)
        if (bitmap != null) {
            userLocationBitmap = bitmap
            // The image is removed before it is added again under the same name, so the new bitmap
            // replaces the one held by the viewport.
            mapboxViewport.images.remove("puckUserLocationImage")
            mapboxViewport.images.add("puckUserLocationImage", bitmap)
        }
    }

    /**
     * Sets the User location image for the MapView, utilizing a bitmap.
     *
     * @param bitmap The Bitmap to be used as the User location image.
     */
    fun setUserLocationImage(bitmap: Bitmap?) {
        if (bitmap != null) {
            userLocationBitmap = bitmap
            mapboxViewport.images.remove("puckUserLocationImage")
            mapboxViewport.images.add("puckUserLocationImage", bitmap)
        }
    }

    /**
     * Sets the User location image for the MapView, utilizing a View.
     *
     * @param view The View to be utilized as the User location image.
     */
    fun setUserLocationImage(view: View?) {
        val bitmap = view?.drawToBitmap()
        if (bitmap != null) {
            userLocationBitmap = bitmap
            mapboxViewport.images.remove("puckUserLocationImage")
            mapboxViewport.images.add("puckUserLocationImage", bitmap)
        }
    }

    /**
     * Displays the user location on the MapView.
     *
     * @param latitude The latitude of the user's location.
     * @param longitude The longitude of the user's location.
     * @param isMoved Whether to show (`true`) or remove (`false`) the user location puck.
     */
    fun setUserLocation(latitude: Double, longitude: Double, isMoved: Boolean) {
        val sdk = TWCMapSDK.getInstance(context)

        // With isMoved true the custom location layer is removed and added again at the new point;
        // an invalid coordinate leaves the current puck in place.
        when (isMoved) {
            true -> {
                if (LocationHelper.isValidLatLong(latitude, longitude)) {
                    sdk.removeCustomLocationLayer(mapboxViewport)
                    sdk.addCustomLocationLayer(map = mapboxViewport, location = GeoPoint(longitude, latitude),
                        image = userLocationBitmap )
                }
            }
            // With isMoved false the custom puck is removed whatever coordinates are passed.
            false -> {
                sdk.removeCustomLocationLayer(map = mapboxViewport)
            }
        }
    }

    fun getCameraPosition(): WLatLng {
        return getMapCenter()
    }

    fun getMapCenter(): WLatLng {
        val latitude: Double = mapboxViewport.geoCenter.latitude
        val longitude: Double = mapboxViewport.geoCenter.longitude
        return WLatLng(latitude, longitude)
    }

    /**
     * Initializes a map with the specified style and a callback for when the map is ready.
     *
     * @param style The style of the map to be used.
     * @param onTWCMapReadyCallback The callback to be invoked when the map is ready.
     */
    fun initMap(style: TWCMapSDKStyle, onTWCMapReadyCallback: OnTWCMapReadyCallback) {
        (TWCMapSDK.optionsHolder?.get(TWCOptions.MapSdkOptions) as? MapSdkOptions)?.let { mapSdkOptions ->
            val apiKey = mapSdkOptions.apiKey ?: throw TWCMapException("Missing required API KEY for MapSDK.")
            (TWCMapSDK.getInstance(context) as TWCMapSDK).authenticateSDK(apiKey, mapSdkOptions.localRadarKey,
                object : OnTWCMapSDKAuthCallback {
                override fun onAuthSuccess(mapOptions: MapOptions) {
                    // The options are kept, and the map is built only after authentication
                    // succeeds; on failure the error is logged and the map is never prepared.
                    this@TWCMapView.mapOptions = mapOptions
                    prepareMap(mapOptions, onTWCMapReadyCallback, style)
                }

                override fun onAuthFailure(message: String) {
                    logIfRequired(message, TWCLogLevel.Error)
                }
            })
        } ?: throw TWCMapException("Missing required API KEY for MapSDK.")
    }

    /**
     * Retrieves the list of active LocalRadar sites.
     *
     * @return A list of [LocalRadarSiteInfo] objects representing the active LocalRadar sites.
     */
    fun getLocalRadarSiteInfo(): List<LocalRadarSiteInfo> {
        val instance = TWCMapSDK
        // The list is empty until the SDK is authenticated or when no radar status has been
        // stored.
        return if (instance.isAuthenticated()) {
            val info = instance.optionsHolder[TWCOptions.LocalRadarOptions] as RadarStatusResponse?
            info?.let {
                flatLocalRadarSiteInfo(it.localRadars)
            } ?: listOf()
        } else listOf()
    }

    private fun flatLocalRadarSiteInfo(localRadars: ArrayList<LocalRadar>): List<LocalRadarSiteInfo> {
        return buildList(capacity = localRadars.size) {
            localRadars.forEach {
                add(
                    LocalRadarSiteInfo(
                        siteId = it.siteId,
                        status = it.status,
                        marketName = it.market?.name,
                        menuIconName = it.market?.menuIcon,
                        mapIconOnlineName = it.market?.mapIconOnline,
                        mapIconOfflineName = it.market?.mapIconOffline,
                        latitude = it.latitude,
                        longitude = it.longitude
                    )
                )
            }
        }
    }
    /**
     * Prepares the map by loading it according to the specified map options and style,
     * and then notifies the callback when the map is ready.
     *
     * @param mapOptions The options for the map.
     * @param callback The callback to be invoked when the map is ready.
     * @param style The style of the map to be used.
     */

    private fun prepareMap(mapOptions: MapOptions, callback: OnTWCMapReadyCallback, style: TWCMapSDKStyle) {
            val options = MapViewportOptions()
            options.animator = Animator()
            // mapView exists from here, but mapboxViewport is set only inside the create callback;
            // until then isMapViewInitialized returns false.
            mapView = MapView(context, options)
            // The map view follows the host's lifecycle, so the viewport it gets is active.
            (context as? LifecycleOwner)?.lifecycle?.addObserver(mapView)
            MapboxViewport.create(mapView, mapOptions.apiKey) {
                it.apply {
                    this@TWCMapView.logIfRequired("Map loaded successfully.", TWCLogLevel.Info)
                    // The viewport must be assigned before any of the calls below, because each of
                    // them reads mapboxViewport.
                    mapboxViewport = it
                    addView(mapView)
                    changeBasemap(mapboxViewport, style.styleUri)
                    // Default view is zoom 7 at defaultMapCenter, with rotating and tilting turned
                    // off.
                    setZoomLevel(zoomLevel = 7.0)
                    setMapCenter(defaultMapCenter.latitude, defaultMapCenter.longitude)
                    mapboxViewport.behaviors.rotating = false
                    mapboxViewport.behaviors.tilting = false
                    setAttributionLogoPosition(activity = null, anchor = CustomAttributionAnchor.TOP_RIGHT, offset = Offset(10,10), swap = false )
                    // Tap and move-end subscriptions are set up after onMapReady returns, so taps
                    // or moves that happen during the callback are not forwarded.
                    callback.onMapReady(this@TWCMapView)
                    handleTapEvent()
                    handleMapMoveEndEvent()
                }
            }

    }

    private fun handleMapMoveEndEvent() {
        mapboxViewport.moveEnded.subscribe {
            // The listener is read at each move end, so setMapMoveEndListener can be called before
            // or after the map is ready.
            mapMoveEndCallback?.let { callback -> callback.onMapMoved() }
        }
    }

    fun setMapMoveEndListener(onTWCMapMoveEndEventCallback: OnTWCMapMoveEndListener) {
        mapMoveEndCallback = onTWCMapMoveEndEventCallback
    }

    /**
     * Replaces the basemap road and label layers with the layers of the loaded style.
     */
    private fun addGeoLayer(mapboxViewport: MapboxViewport) {
        // The road group spans the style layers between the bottom and middle data groups, and the
        // label group spans those between the middle and top data groups; these names must exist
        // in every style used.
        mapboxViewport.engine.getStyle {style ->

            val roadLayer = MapboxGeoLayer(
                layerIds = style.getLayerIdsBetween("Bottom Data Group", "Middle Data Group"),
                id = "Basemap Road Layers"
            )

            val labelLayer = MapboxGeoLayer(
                layerIds = style.getLayerIdsBetween("Middle Data Group", "Top Data Group"),
                id = "Basemap Labels Layers"
            )

            mapboxViewport.layers.replace(roadLayer)
            mapboxViewport.layers.replace(labelLayer)
        }
    }

    private fun changeBasemap(mapboxViewport: MapViewport, styleUri: Any?) {
        // Asking for the basemap already shown is a no-op, so the layer groups are not cleared and
        // rebuilt.
        if (mapboxViewport.basemap == styleUri) return

        // The road and label groups are emptied before the style changes, so they never point at
        // layer ids from the old style; addGeoLayer fills them again once the new style has
        // loaded.
        mapboxViewport.layers.replace(
            MapboxGeoLayer(
                layerIds = listOf(),
                id = "Basemap Road Layers"
            )
        )

        mapboxViewport.layers.replace(
            MapboxGeoLayer(
                layerIds = listOf(),
                id = "Basemap Labels Layers"
            )
        )

        mapboxViewport.changeBasemap(styleUri) {
            when (mapboxViewport) {
                is MapboxViewport -> {
                    addGeoLayer(mapboxViewport = mapboxViewport)
                }

                else -> {/*NoOp*/
                }
            }
        }
    }

    fun setCenter(lat: Double, long: Double, animate: Boolean?) {
        setMapCenter(lat, long, animate)
    }

    fun setCenter(lat: Double, long: Double, zoom: Double, animate: Boolean?) {
        setMapCenter(lat, long, zoom, animate)
    }

    /**
     * Verifies if the provided [layer] is supported by determining if the app has the necessary entitlements.
     *
     * @param layer layer added.
     * @return Boolean indicating support.
     */
    private fun isSupportedLayerType(layer: TWCMapSDKLayer): Boolean {
        // Nothing is supported before authentication; weather-data layers also need the SDK-level
        // entitlement, while local radar layers need only authentication.
        if (!TWCMapSDK.isAuthenticated()) return false
        val sdkLevelEntitlement = TWCMapSDK.isWeatherDataAllowed()

        return when (layer) {
            is TWCMapSDKFeatureLayer,
            is TWCMapSDKRasterLayer,
            is TWCMapSDKAlertLayer -> {
                sdkLevelEntitlement
            }
            is LocalRadarLayer,
            is TWCMapSDKLocalRadarLayer -> {
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Adds an animator to the provided [layer].
     *
     * @param layer The layer for which the animator will be added.
     */
    private fun addAnimator(layer: TWCMapSDKRasterLayer,
                            observedSource: SunRasterSource?, observedLayer: RasterLayer?,
                            forecastSource: SunRasterSource?, forecastLayer: RasterLayer?,) {

        // These handlers are added on every addLayer call and never removed in this class, so
        // re-adding a layer with the same sources adds another handler.
        observedSource?.changed?.plusAssign {
            layer.configureAnimator(layer.type, observedSource, observedLayer, forecastSource, forecastLayer)
        }

        forecastSource?.changed?.plusAssign {
            layer.configureAnimator(layer.type, observedSource, observedLayer, forecastSource, forecastLayer)
        }

        layer.configureAnimator(layer.type, observedSource, observedLayer, forecastSource,
            forecastLayer)
    }

    /**
     * Checks if the raster animator is currently playing.
     *
     * @return Boolean indicating whether the raster animator is playing.
     */
    fun isPlaying(): Boolean {
        return mapboxViewport.animator.isPlaying
    }

    /**
     * Plays the map animation.
     */
    fun play() {
        if (!mapboxViewport.animator.isPlaying)
            mapboxViewport.animator.play()
    }

    /**
     * Stops the map animation.
     */
    fun stop() {
        if (mapboxViewport.animator.isPlaying)
            mapboxViewport.animator.stop()
    }

    /**
     * Moves the map animation to the frame nearest to the given progress.
     *
     */
    fun setAnimationProgress(progress: Float) {
        // The frame is moved only when the nearest frame differs from the current one, so repeated
        // calls with close progress values do not trigger extra moves.
        val playHead = mapboxViewport.animator.findFrame(progress.toDouble(), Round.NEAREST)
        if (playHead != mapboxViewport.animator.playhead.frame) {
            mapboxViewport.animator.playhead.move(playHead)
        }
    }

    /**
     * Sets the map animation play head based on the given time in milliseconds.
     *
     */
    fun setAnimatorPlayHead(timeInMilliseconds: Long) {
        // The time is snapped to the nearest animator frame, not set exactly.
        val playheadFrame = mapboxViewport.animator.findFrame(Instant.fromEpochMilliseconds(timeInMilliseconds), Round.NEAREST)
        mapboxViewport.animator.playhead.move(playheadFrame)
    }


    /**
     * Set the dwell rate of map animation in milliseconds.
     *
     * @param dwellRateInMilliseconds The dwell rate of the animation. Provide value in milliseconds.
     */
    fun setDwellRate(dwellRateInMilliseconds: Long) {
        mapboxViewport.animator.dwellRate = TimeSpan(milliseconds = dwellRateInMilliseconds)
    }

    fun setTouchListener(onTWCMapTouchEventCallback: OnTWCMapTouchEventCallback) {
        mapTouchEventCallback = onTWCMapTouchEventCallback
    }

    internal fun setInternalTouchListener(listener: OnTWCMapTouchEventCallback) {
        mapTouchEventCallbackInternal = listener
    }

    private fun handleTapEvent() {
        mapboxViewport.touch.tap.subscribe { touch ->
            val events = mutableSetOf<Any>()
            val tappedFeatureList = mutableListOf<Any>()
            val screenPoint = touch.screenPoint
            var isNearbyFeatureResolved = false
            val mapSDKFeaturesSet = mutableSetOf<TWCMapSDKFeatureProtocol>()
            val markerTapped = AtomicBoolean()
            val tappedMarkers = mutableListOf<TWCMapSDKMarker>()

            // Resolves the collected tap results and forwards them to the touch listeners
            CoroutineScope(Dispatchers.Main).launch {
                // The tapped features of every layer, shaped for callouts, once all are inspected
                events += async {
                    handleTapEventCoroutine(mapSDKFeaturesSet, markerTapped, tappedMarkers, this@TWCMapView, screenPoint)
                    ArrayList(mapSDKFeaturesSet)
                }
                for (it in events) {
                    val event = it as Deferred<*>
                    // Null results and empty lists are skipped, so listeners only get non-empty
                    // results.
                    val eventResult = event.await() ?: continue
                    if (eventResult is List<*> && eventResult.isEmpty()) continue
                    mapTouchEventCallback?.onTouchEvent(eventResult, screenPoint.x, screenPoint.y)
                    mapTouchEventCallbackInternal?.onTouchEvent(eventResult, screenPoint.x,  screenPoint.y)
                }
                if (markerTapped.get()) mapMarkerTapCallback?.onMarkerTap(tappedMarkers)
                events.clear()
                tappedFeatureList.clear()
                isNearbyFeatureResolved = false
            }
        }
    }

    /**
     * Retrieves the country code based on the provided string. If the string is empty, returns null.
     * Otherwise, maps the string to the corresponding country code or returns "EU" by default.
     *
     * @param country The string representing the country code.
     * @return The country code or null if the input string is empty.
     */
    internal fun getCountryCode(country: String?): String? {
        // Null and empty input both give null; any code outside the five listed is reported as
        // "EU".
        return if (country.isNullOrEmpty()) {
            null
        } else {
            when (country) {
                "KR", "JP", "US", "CA", "AU" -> country // Korea, Japan, US, Canada, Australia
                else -> "EU" // Default to Europe
            }
        }
    }

    /**
     * Checks if the provided map, [activeLayers], contains the key "LocalRadarLayer".
     *
     * @param activeLayers The map to be checked for the presence of "LocalRadarLayer".
     * @return True if "LocalRadarLayer" is present in the map, false otherwise.
     */
    internal fun isLocalRadar(activeLayers: Map<*, *>): Boolean {
        return if (activeLayers.containsKey("LocalRadarLayer")) {
            true
        } else false
    }


    /**
     * Checks if the provided string is a valid type based on the part after its last underscore.
     *
     * @return True if that part is one of the valid types
     *         ("TropicalTracks", "StormCells", "TestTropicalTracks", "Earthquakes", "Alerts Layer"), false otherwise.
     */
    internal fun String.isValidType(): Boolean {
        // Only the text after the last underscore is compared; a string with no underscore is
        // compared as a whole.
        return when (this.substringAfterLast("_")) {
            "TropicalTracks", "StormCells",
            "TestTropicalTracks", "Earthquakes",
            "Alerts Layer" -> true

            else -> false
        }
    }

    /**
     * Checks if the MapView and mapboxView are initialized.
     *
     * @return True if MapView and mapboxView are initialized, false otherwise.
     */
    fun isMapViewInitialized(): Boolean {
        // Both must be set; mapView is assigned before mapboxViewport, so between the two this
        // returns false.
        return ::mapView.isInitialized && ::mapboxViewport.isInitialized
    }

    private fun dpToPx(context: Context, dp: Float) : Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            context.resources.displayMetrics)
    }

    private fun getDeviceWidthAndHeight(activity: Activity): Pair<Int, Int> {
        // From API 30 the size is the window bounds minus system-bar insets; older versions use
        // the display metrics, which do not subtract insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                )

            val width = windowMetrics.bounds.width() -
                    insets.left - insets.right
            val height = windowMetrics.bounds.height() -
                    insets.top - insets.bottom
            return Pair(width, height)
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

            return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
    }
    fun setMarkerTapEventListener(onTWCMapMarkerTapCallback: OnTWCMapMarkerTapCallback) {
        mapMarkerTapCallback = onTWCMapMarkerTapCallback
    }
    fun setTWCMapSDKEventCallbacks(twcMapSDKEventCallbacks: TWCMapSDKEventCallbacks) {}

    /**
     * Reconfigures existing raster layers with new animation mode settings.
     *
     * @param mode The new animation mode to apply to all active raster layers.
     */
    private fun reconfigureRasterLayersForAnimationMode(mode: TWCMapSDKAnimationMode) {
        // Before the map is ready, or with no raster layers, the call returns and only the stored
        // mode changes.
        if (!isMapViewInitialized() || activeRasterLayers.isEmpty()) {
            return
        }

        val message = "Reconfiguring ${activeRasterLayers.size} raster layers for animation mode: $mode"
        logIfRequired(message, TWCLogLevel.Info)

        activeRasterLayers.forEach { layer ->
            // Get the pangea layers
            val pangeaLayers = layer.pangeaLayers

            val observedLayers = pangeaLayers.filter { TWCMapSDKRasterLayer.isObservedLayer(it.id) }
            val futureLayers = pangeaLayers.filter { TWCMapSDKRasterLayer.isFutureLayer(it.id) }

            val observed = observedLayers.firstOrNull() as? RasterLayer
            val observedSource = observed?.source as? SunRasterSource

            val forecast = futureLayers.firstOrNull() as? RasterLayer
            val forecastSource = forecast?.source as? SunRasterSource

            // Reconfigure the animator with new mode
            layer.configureAnimator(layer.type, observedSource, observed, forecastSource,
                                   forecast, mode, hasChangedLayer = true)
        }
    }
}
