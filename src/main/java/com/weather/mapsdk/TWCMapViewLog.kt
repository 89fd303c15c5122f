package com.weather.mapsdk

import android.util.Log
import com.weather.mapsdk.enums.TWCLogLevel

/**
 * Logs [message] under the SDK's tag when the registered log level lets [level] through.
 */
internal fun TWCMapView.logIfRequired(message: String, level: TWCLogLevel) {
    // Checked first, so text is not built when the level is off.
    if (!TWCMapSDK.isLogEnabled(level)) return
    val text = "${TWCMapView::class.java.simpleName}: $message"
    // Only Error goes to Log.e; every other level logs at info.
    if (level == TWCLogLevel.Error) Log.e("MapSDKv2", text) else Log.i("MapSDKv2", text)
}
