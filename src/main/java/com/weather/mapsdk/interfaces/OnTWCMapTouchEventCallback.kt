package com.weather.mapsdk.interfaces

import com.weather.mapsdk.TWCMapSDKFeatureProtocol

/**
 * Taps on the map: [onTap] gets the tapped features shaped for callouts, [onTouchEvent] each raw
 * result with the screen point of the tap.
 */
interface OnTWCMapTouchEventCallback {
    /**
     * Has an empty default, so implementers need only override onTap.
     */
    fun onTouchEvent(result: Any, x: Double, y: Double) {}
    fun onTap(features: List<TWCMapSDKFeatureProtocol>)
}
