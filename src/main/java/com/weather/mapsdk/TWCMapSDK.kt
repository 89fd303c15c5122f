/*
 * Authenticates the map SDK against a remote feature-configuration service, keeps the resulting
 * options in a map shared through the companion, and adds or removes user-location layers on a
 * Mapbox viewport. register stores the logging options, and authenticateSDK then runs on an IO
 * coroutine: it fetches the feature settings, falls back to a cached copy on server errors other
 * than 400, and hands the JSON to parseAndApplyAuthResponse. That method builds MapOptions,
 * optionally waits for a radar status load, and reports the outcome on the main thread. A map-load
 * analytics event is posted separately and never awaited. Every Log call is gated by isLogEnabled,
 * which returns false until register has run.
 */
package com.weather.mapsdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log

import com.google.gson.Gson
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.models.auth.AuthResponse
import com.weather.mapsdk.models.auth.ErrorResponse
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.utils.SingletonHolder
import com.weather.mapsdk.utils.dataServerUrl
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.layer.location.LocationLayerOptions
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpClientOptions
import com.weather.pangea.network.createHttpClient
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.FillStyleOptions
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.StrokeStyleOptions
import com.weather.pangea.visual.add

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

import unnamed.ProvisioningSecureSharedPrefs

/**
 * Instances come from the companion's SingletonHolder built with this constructor; the Context is
 * used for the secure preferences, string resources and package name.
 */
class TWCMapSDK(private val context: Context) {

    companion object : SingletonHolder<TWCMapSDK, Context>(::TWCMapSDK) {

        /**
         * Shared by every instance. register fills the MapSdkOptions key, a successful
         * authentication fills MapOptions, and the radar load fills LocalRadarOptions; values are
         * stored as Any and read back with safe casts.
         */
        internal val optionsHolder: MutableMap<TWCOptions, Any> = mutableMapOf()

        internal val httpClient: HttpClient = createHttpClient(OkHttpClient(), HttpClientOptions())

        /**
         * A message level passes when its currentLevel is at least the registered one: with a
         * registered level of 2, a level of 3 logs and a level of 1 does not. With no
         * MapSdkOptions registered, nothing logs.
         */
        fun isLogEnabled(logLevel: TWCLogLevel): Boolean {
            val options = optionsHolder[TWCOptions.MapSdkOptions] as? MapSdkOptions

            return options != null && logLevel.currentLevel >= options.logLevel.currentLevel
        }

        fun isAuthenticated(): Boolean {
            // Becomes true only after parseAndApplyAuthResponse stores a MapOptions, which needs a
            // non-empty Mapbox key; nothing in this class removes that entry, so a later failed
            // authentication leaves it true.
            return optionsHolder[TWCOptions.MapOptions] is MapOptions
        }

        fun isWeatherDataAllowed(): Boolean {
            // The nullable equals returns false when there are no options or the flag is null, and
            // the comparison is case-sensitive, so "TRUE" also gives false.
            return (optionsHolder[TWCOptions.MapOptions] as? MapOptions)?.weatherData.equals(
                "true"
            )
        }
    }

    fun register(mapSdkOptions: MapSdkOptions) {
        // Must run before authentication for any logging to happen; a second call replaces the
        // earlier options.
        optionsHolder[TWCOptions.MapSdkOptions] = mapSdkOptions
    }

    internal fun authenticateSDK(
        apiKey: String,
        localRadarKey: String?,
        onTWCMapSDKAuthCallback: OnTWCMapSDKAuthCallback
    ) {
        // Declared outside the try so the finally block can disconnect whichever connection was
        // opened; it stays null if a failure comes before openConnection returns.
        var connection: HttpURLConnection? = null
        // Initialised on the caller's thread before the coroutine starts, because the coroutine
        // both reads the cached provisioning response and writes a new one.
        ProvisioningSecureSharedPrefs.init(context)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // When dataServerUrl yields null the fixed configuration host is used; key and
                // type are appended as query parameters to whichever base results.
                val baseUrl = dataServerUrl("/api/v1/features?") ?: "https://config.media.weather.com/api/v1/features?"
                val builder = Uri.parse(baseUrl).buildUpon()
                builder.appendQueryParameter("key", apiKey)
                builder.appendQueryParameter(
                    "type",
                    "MobileMapSDK"
                )
                val url = builder.build().toString()

                // openConnection has already sent the request and followed any 301, 302 or 303
                // redirects, so the responseCode below is that of the final response.
                connection = openConnection(url)

                val response = connection.responseCode
                // A 2xx status reads the body; otherwise the error stream is read when present,
                // and a missing one gives an empty string.
                var responseString = if (response in 200..299) {
                    connection.inputStream.bufferedReader().use {
                        it.readText()
                    }
                } else {
                    connection.errorStream?.bufferedReader()?.use {
                        it.readText()
                    } ?: ""
                }

                // A 400 is treated as a rejected key and always fails, while any other non-2xx
                // status falls back to the provisioning response saved on an earlier success,
                // failing only when none is stored.
                if (response !in 200..299) {
                    if (response == 400) {
                        val errorResponse = Gson().fromJson(responseString, ErrorResponse::class.java)
                        withContext(Dispatchers.Main) {
                            onTWCMapSDKAuthCallback.onAuthFailure(errorResponse.error.toString())
                        }
                        if (isLogEnabled(TWCLogLevel.Error)) {
                            Log.e("MapSDKv2", "${CoroutineScope::class.java.simpleName}: " + "MapSDK Authentication Failed: ${errorResponse.error ?: "Invalid or Unauthorized API Key"}")
                        }
                        return@launch
                    } else {
                        val savedResponse = ProvisioningSecureSharedPrefs.provisioningResponse
                        if (savedResponse != null) {
                            responseString = savedResponse
                        } else {
                            val errorResponse = Gson().fromJson(responseString, ErrorResponse::class.java)
                            withContext(Dispatchers.Main) {
                                onTWCMapSDKAuthCallback.onAuthFailure(errorResponse.error.toString())
                            }
                            if (isLogEnabled(TWCLogLevel.Error)) {
                                Log.e("MapSDKv2", "${CoroutineScope::class.java.simpleName}: " + "MapSDK Authentication Failed: ${errorResponse.error ?: "Unknown server error"}")
                            }
                            return@launch
                        }
                    }
                }
                // Reached with either a fresh 2xx body or the cached copy; both are written back
                // before parsing, so the cache holds the last response that got this far.
                ProvisioningSecureSharedPrefs.saveProvisioningResponse(responseString)
                parseAndApplyAuthResponse(responseString, onTWCMapSDKAuthCallback, apiKey, localRadarKey)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    val errorMsg = when (e) {
                        is UnknownHostException -> context.getString(R.string.no_internet_server_not_available)
                        is SocketTimeoutException -> context.getString(R.string.no_internet_server_not_available)
                        else -> e.message
                            ?: "MapSDK Authentication Failed: Unexpected error occurred"
                    }
                    onTWCMapSDKAuthCallback.onAuthFailure(errorMsg)
                    if (isLogEnabled(TWCLogLevel.Error)) {
                        Log.e("MapSDKv2", "${CoroutineScope::class.java.simpleName}: " + errorMsg)
                    }
                }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * A suspend function because it switches to the main thread for callbacks and waits for the
     * radar load before reporting success.
     */
    private suspend fun parseAndApplyAuthResponse(
        responseString: String,
        callback: OnTWCMapSDKAuthCallback,
        apiKey: String,
        localRadarKey: String?
    ) {
        val authResponse = Gson().fromJson(responseString, AuthResponse::class.java)
        // Only the first feature and its first settings entry are consulted; an empty list or
        // missing gen2Settings leaves settings null, which falls through to the missing Mapbox key
        // failure below.
        val settings = authResponse.features.firstOrNull()?.settings?.firstOrNull()?.gen2Settings
        val ampKey = settings?.ampKey

        // The analytics event is sent before the data-access check, so it goes out even when
        // authentication then fails; a missing service id is replaced by the API key.
        if (!ampKey.isNullOrEmpty()) {
            postToAmplitudeAnalytics(
                ampKey,
                authResponse.serviceId?.toString() ?: apiKey,
                authResponse.serviceName,
                settings?.weatherData
            )
        }

        // Only the exact string "false" blocks access; null or any other value proceeds.
        if (settings?.weatherData == "false") {
            withContext(Dispatchers.Main) {
                callback.onAuthFailure(context.getString(R.string.no_data_access))
            }
            val errorMsg = context.getString(R.string.no_data_access)
            if (isLogEnabled(TWCLogLevel.Error)) {
                Log.e("MapSDKv2", "${TWCMapSDK::class.java.simpleName}: " + errorMsg)
            }
            return
        } else {
            // Hours become milliseconds: the default of 24 gives 24*60*60*1000 = 86,400,000, and 6
            // hours gives 21,600,000. The value goes to the preferences object before MapOptions
            // is built.
            val mapCacheExpiryTimeInMillSec = (settings?.cacheAgeHours?.toInt()
                ?: 24) * 60 * 60 * 1000
            ProvisioningSecureSharedPrefs.CACHE_EXPIRY_TIME = mapCacheExpiryTimeInMillSec

            val mapboxKey = settings?.mapboxKey
            // A non-empty Mapbox key is the only requirement; the sun key, product set and weather
            // flag are passed through unchecked.
            val mapOptions = if (settings != null && !mapboxKey.isNullOrEmpty()) {
                MapOptions.Builder(mapboxKey).apply {
                    setSunApiKey(settings.sunAPIKey)
                    setSunProductSet(settings.productSet)
                    setWeatherData(settings.weatherData)
                }.build()
            } else {
                null
            }

            if (mapOptions != null) {
                // Stored before the callback so isAuthenticated and isWeatherDataAllowed already
                // reflect it when onAuthSuccess runs.
                optionsHolder[TWCOptions.MapOptions] = mapOptions

                // coroutineScope waits for its launched child, so the radar request finishes, or
                // fails and is logged, before onAuthSuccess is called; with no local radar key the
                // child ends at once.
                coroutineScope {
                    launch {
                        if (localRadarKey != null) {
                            // The API key is sent as the map id parameter.
                            loadRadarInfo(localRadarKey, apiKey)
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    callback.onAuthSuccess(mapOptions)
                }
                if (isLogEnabled(TWCLogLevel.Info)) {
                    Log.i("MapSDKv2", "${TWCMapSDK::class.java.simpleName}: " + "MapSDK Authentication Successful")
                }
            } else {
                withContext(Dispatchers.Main) {
                    callback.onAuthFailure("MapSDK Authentication Failed: Missing MAPBOX API Key")
                }
                if (isLogEnabled(TWCLogLevel.Error)) {
                    Log.e(
                        "MapSDKv2",
                        "${TWCMapSDK::class.java.simpleName}: " + "MapSDK Authentication Failed: Missing MAPBOX API Key"
                    )
                }
            }
        }
    }

    /**
     * Fetches radar status for the key and stores the parsed result under LocalRadarOptions. Only
     * an exact 200 is accepted; any other status becomes an IOException so it shares the logging
     * path with network failures, leaving any earlier stored value in place.
     */
    private fun loadRadarInfo(key: String, mapId: String) {
        var connection: HttpURLConnection? = null
        try {
            val baseUrl = "https://config.media.weather.com/api/v1/radars/status?"
            val builder = Uri.parse(baseUrl).buildUpon()
            builder.appendQueryParameter("key", key)
            builder.appendQueryParameter("map_id", mapId)

            val url = builder.build().toString()
            connection = openConnection(url)

            when (val response = connection.responseCode) {
                200 -> {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    val result = sb.toString()

                    val gson = Gson()
                    val localRadarResult = gson.fromJson(result, RadarStatusResponse::class.java)

                    optionsHolder[TWCOptions.LocalRadarOptions] = localRadarResult
                }

                else -> throw IOException("Failed: $response")
            }
        } catch (e: IOException) {
            if (isLogEnabled(TWCLogLevel.Error)) {
                Log.e("MapSDKv2", "${TWCMapSDK::class.java.simpleName}: " + "Failed: ${e.message}")
            }
        } finally {
            connection?.disconnect()
        }
    }

    // Sending map load events to Amplitude
    private fun generateUniqueId(): String {
        // Builds the per-event insert id as the current millis, an underscore, then the first 8
        // characters of a random UUID, which form its first hex group; at 1234 ms the result is
        // 1234_ followed by those 8 characters.
        val timestamp = System.currentTimeMillis()
        val shortUuid = UUID.randomUUID().toString().take(8)
        return "${timestamp}_$shortUuid"
    }

    private fun getJsonBodyForAmplitude(
        ampKey: String,
        serviceId: String?,
        serviceName: String?,
        weatherData: String?
    ): String {
        // The device id persists across launches: when nothing or an empty value is stored, a
        // random UUID is generated and saved, then reused for every later event.
        var storedDeviceId: String? = ProvisioningSecureSharedPrefs.getUniqueIdForAmplitude()

        if (storedDeviceId.isNullOrEmpty()) {
            storedDeviceId = UUID.randomUUID().toString()
            ProvisioningSecureSharedPrefs.saveUniqueIdForAmplitude(storedDeviceId)
        }

        val sdkVersion = "6.3.4"
        val pangeaVersion = "5.9.5"

        val deviceId = storedDeviceId
        val eventType = "map_load"
        // Despite the name, this is the device clock at the moment the body is built, sent as the
        // event time.
        val serverUploadTime = System.currentTimeMillis()
        val platform = "Android"
        val insertId = generateUniqueId()

        // org.json's put removes a key when given null, so a missing service name or weather flag
        // is simply left out of the properties.
        val eventProperties = JSONObject().apply {
            put("service_id", serviceId)
            put("service_name", serviceName)
            put("pangea_version", pangeaVersion)
            put("app_id", context.packageName)
            put("has_weather", weatherData)
        }

        val eventObject = JSONObject().apply {
            put("device_id", deviceId)
            put("event_type", eventType)
            put("time", serverUploadTime)
            put("app_version", sdkVersion)
            put("platform", platform)
            put("insert_id", insertId)
            put("event_properties", eventProperties)
        }

        // The body holds the analytics key and an events array with a single element.
        val payload = JSONObject().apply {
            put("api_key", ampKey)
            put("events", JSONArray().put(eventObject))
        }

        return payload.toString()
    }

    private fun postToAmplitudeAnalytics(
        ampKey: String,
        serviceId: String?,
        serviceName: String?,
        weatherData: String?
    ) {
        // Launched in its own IO scope and never joined, so authentication does not wait for it
        // and its failures never reach the auth callback; exceptions are only printed.
        CoroutineScope(Dispatchers.IO).launch {
            var connection: HttpURLConnection? = null
            try {
                val baseUrl = "https://api2.amplitude.com/2/httpapi"
                val url = Uri.parse(baseUrl).toString()
                val obj = URL(url)
                // This request bypasses openConnection, so any redirect is left to
                // HttpURLConnection's own handling.
                connection = obj.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")

                val requestJson = getJsonBodyForAmplitude(
                    ampKey = ampKey,
                    serviceId = serviceId,
                    serviceName = serviceName,
                    weatherData = weatherData
                )

                // Writing the body and closing the stream before reading responseCode is what
                // sends the POST.
                connection.outputStream.use { os ->
                    val input = requestJson.toByteArray(Charsets.UTF_8)
                    os.write(input, 0, input.size)
                }

                val responseCode = connection.responseCode
                if (responseCode in 200..299) {
                    if (isLogEnabled(TWCLogLevel.Info)) {
                        Log.i(
                            "MapSDKv2",
                            "${CoroutineScope::class.java.simpleName}: " + "Event registered"
                        )
                    }
                } else {
                    // A non-2xx status is logged at Info level as well, not Error.
                    if (isLogEnabled(TWCLogLevel.Info)) {
                        Log.i(
                            "MapSDKv2",
                            "${CoroutineScope::class.java.simpleName}: " + "Event not registered"
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
        }
    }

    // Follows redirects manually
    private fun openConnection(urlStr: String): HttpURLConnection {
        // Each pass opens the URL and reads responseCode, which sends the request. On 301, 302 or
        // 303 the Location header becomes the next URL and the old connection is closed. Any other
        // status, 307 and 308 included, ends the loop and returns the connection still open, so
        // the caller must disconnect it.
        var redirectUrl = urlStr
        var conn: HttpURLConnection
        while (true) {
            val url = URL(redirectUrl)
            conn = url.openConnection() as HttpURLConnection

            when (conn.responseCode) {
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER -> {
                    redirectUrl = conn.getHeaderField("Location")
                    conn.disconnect() // Close old connection before retry
                    continue
                }
            }
            break
        }
        return conn
    }

    internal fun addCustomLocationLayer(
        map: MapboxViewport,
        location: GeoPoint,
        image: Bitmap?
    ) {
        // The bitmap is registered under a fixed name only when one is given; the style below
        // always refers to that name, so a null image reuses whatever image is already registered
        // under it.
        image?.let {
            map.images.add("puckUserLocationImage", Image(it))
        }

        val imageStyle = ImageStyle(ImageStyleOptions().withSource("puckUserLocationImage"))
        val imageMarker = ImageMarker(location, OverlayOptions().withStyle(imageStyle))
        val overlays = buildSet { add(imageMarker) }
        // The source is added under its own id and the layer under the fixed CustomLocationLayer
        // id used for removal; the single-marker set is pushed into the source only after both are
        // on the map.
        val overlaySource = StaticOverlaySource()
        val overlayLayer = OverlayLayer(overlaySource, "CustomLocationLayer")
        map.sources.add(overlaySource.id, overlaySource)
        map.layers.add(overlayLayer.id, overlayLayer)
        overlaySource.change(overlays)
    }

    internal fun removeCustomLocationLayer(map: MapboxViewport) {
        // Removes the layer by the fixed id assigned in addCustomLocationLayer.
        map.layers.remove("CustomLocationLayer")
    }

    internal fun addLocationLayer(
        map: MapboxViewport,
        showPuckImage: Boolean,
        image: Bitmap?
    ) {
        // With the puck shown, a custom image replaces the default puck only when a bitmap is
        // given. Without the puck, a blue accuracy ring is drawn instead, filled at 0.4 opacity
        // with a fully opaque outline 2.0 wide.
        val options = LocationLayerOptions().apply {
            if (showPuckImage) {
                puckEnabled = true
                image?.let {
                    map.images.add("puckImageName", it)
                    puckImage = ImageStyle(ImageStyleOptions().withSource("puckImageName"))
                }
            } else {
                puckEnabled = false
                accuracyRing = ShapeStyle(
                    fill = FillStyle(
                        FillStyleOptions()
                            .withColor(Color.BLUE)
                            .withOpacity(0.4)
                    ), stroke = StrokeStyle(
                        StrokeStyleOptions()
                            .withColor(Color.BLUE)
                            .withOpacity(1.0)
                            .withWidth(2.0)
                    )
                )
            }

            // The id matches the key used when adding the layer below and by
            // updateLocationLayerImageStyle and removeLocationLayer, which look the layer up by
            // this name.
            id = "LocationLayer"
            bearingEnabled = false
        }

        map.layers.add("LocationLayer", LocationLayer(options))
    }

    /**
     * A ring-only layer with the puck disabled, or a different layer type under the same id, is
     * left as it is.
     */
    internal fun updateLocationLayerImageStyle(map: MapboxViewport, image: Bitmap) {
        val layer = map.layers["LocationLayer"]

        // The layer is added with the puck when missing, and rebuilt when it shows a puck; it is
        // removed first so the same id can be added again with the new image.
        if (layer == null || layer is LocationLayer && layer.puckEnabled) {
            removeLocationLayer(map)
            addLocationLayer(map, true, image)
        }
    }

    internal fun removeLocationLayer(map: MapboxViewport) {
        map.layers.remove("LocationLayer")
    }
}
