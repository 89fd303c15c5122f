package com.weather.mapsdk

import android.os.Parcelable
import android.util.Log
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.utils.dataServerUrl
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject

/**
 * GeoJson feature that contains data from an alert feature on the map when the alert is selected
 *
 * @property properties Map<String, Serializable?> value representing the properties associated with a given GeoJSON feature.
 * @property detailKey, String id to get more details about an alert outside the pre-defined ones in properties
 * @constructor Constructs a [TWCMapSDKAlertFeature].
 */
@Parcelize
class TWCMapSDKAlertFeature(
    override val properties: Map<String, Serializable?>,
    val detailKey: String
): TWCMapSDKFeature(properties), Parcelable {

    private suspend fun fetchDetails(): JSONObject? = withContext(CoroutineScope(Dispatchers.IO).coroutineContext) {
        if (!TWCMapSDK.isAuthenticated()) {
            throw TWCMapException("MapSDK is not authenticated.")
        }

        val options = TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions
        val sunApiKey = options.sunApiKey
        if (sunApiKey == null) {
            throw TWCMapException("Missing required SUN API KEY to get alert details")
        }

        val locale = Locale.getDefault()
        var connection: HttpURLConnection? = null
        var jsonObject: JSONObject?
        try {
            val endpoint = dataServerUrl("/v3/alerts/detail") ?: "https://api.weather.com/v3/alerts/detail"
            val url = URL("$endpoint?alertId=$detailKey&format=json&language=$locale&apiKey=$sunApiKey")
            var currentUrl = url
            var responseCode: Int
            var conn: HttpURLConnection
            // Redirects are followed manually until a non-3xx response arrives
            do {
                conn = currentUrl.openConnection() as HttpURLConnection
                // Keeps the latest connection so the finally block disconnects it; each earlier
                // hop's connection is disconnected when its redirect is followed.
                connection = conn
                // Automatic redirects are turned off so every hop goes through the status check
                // below.
                conn.instanceFollowRedirects = false
                responseCode = conn.responseCode

                // Each 3xx response replaces the target with its Location header; there is no cap
                // on the number of hops.
                if (responseCode in 300..399) {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    currentUrl = URL(location)
                } else if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("Failed to get alert detail: $responseCode")
                }
            } while (responseCode in 300..399)

            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val response = StringBuilder()
            var inputLine: String?
            while ((reader.readLine().also { inputLine = it }) != null) {
                response.append(inputLine)
            }
            jsonObject = JSONObject(response.toString())
        } catch (e: Exception) {
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) {
                Log.e("MapSDKv2", "${CoroutineScope::class.java.simpleName}: Failed to get alert detail: ${e.message}")
            }
            jsonObject = null
        } finally {
            connection?.disconnect()
        }

        // Yields null when the request failed or the response has no alertDetail object.
        jsonObject?.opt("alertDetail") as? JSONObject
    }

    /**
     * Method to get the alert details,
     * it will return a JSON string with the following structure,
     * where details holds the array serialized as a string:
     *
     * {
     *   details: [
     *     {
     *       description: "",
     *       description_language_code: ""
     *     }
     *   ],
     *   end_time_local: "",
     *   end_time_local_timezone: ""
     * }
     * @return a JSON string
     */
    suspend fun getAlertDetail(): String {
        val alertDetail = fetchDetails()
        // The cleaned array is stored as a string, so details holds serialized JSON text rather
        // than a nested array.
        val details = cleanJsonArray(alertDetail?.opt("texts") as? JSONArray).toString()

        val result = JSONObject()

        // A missing or non-string value becomes JSON null, so the key is always present in the
        // result.
        result.put("end_time_local", alertDetail?.opt("endTimeLocal") as? String ?: JSONObject.NULL)
        result.put("end_time_local_timezone", alertDetail?.opt("endTimeLocalTimeZone") as? String ?: JSONObject.NULL)
        result.put("details", details)
        return result.toString()
    }

    /**
     * Keeps only languageCode and description from each entry, renamed to
     * description_language_code and description; a null or empty input yields an empty array.
     */
    fun cleanJsonArray(array: JSONArray?): JSONArray {
        val resultArray = JSONArray()
        if (array != null && array.length() > 0) {
            array.let { textsArray ->
                for (i in 0 until textsArray.length()) {
                    // Throws if an entry is not a JSON object.
                    val item = textsArray.getJSONObject(i)
                    val newItem = JSONObject()

                    if (item.has("languageCode")) {
                        newItem.put("description_language_code", item.getString("languageCode"))
                    }
                    if (item.has("description")) {
                        newItem.put("description", item.getString("description"))
                    }
                    resultArray.put(newItem)
                }
            }
        }
        return resultArray
    }
}
