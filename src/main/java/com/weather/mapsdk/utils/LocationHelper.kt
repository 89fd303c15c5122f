/*
 * Checks a coordinate pair before a location is shown, logging why it was rejected when error
 * logging is enabled.
 */
package com.weather.mapsdk.utils

import android.util.Log
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCLogLevel

internal object LocationHelper {

    /**
     * Bounds are inclusive, and latitude stops at ±85 rather than ±90, so 86.0 is rejected. NaN
     * would also fail the range checks, but it is tested first to log its own message.
     */
    fun isValidLatLong(latitude: Double, longitude: Double): Boolean {
        val isLatitudeValid = latitude in -85.0..85.0
        val isLongitudeValid = longitude in -180.0..180.0

        if (latitude.isNaN() || longitude.isNaN()) {
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) {
                Log.e("MapSDKv2", "${LocationHelper::class.java.simpleName}: Error: Latitude and Longitude is required to show location.")
            }
            return false
        }

        if (!isLatitudeValid || !isLongitudeValid) {
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) {
                Log.e("MapSDKv2", "${LocationHelper::class.java.simpleName}: Error: Invalid coordinates: ($latitude, $longitude). Coordinates must be between -85 and 85 for latitude and -180 and 180 for longitude.")
            }
            return false
        }

        return true
    }
}
