package com.weather.mapsdk.interfaces

import com.weather.mapsdk.props.MapOptions

/**
 * Outcome of the provisioning check that TWCMapView.initMap starts.
 */
interface OnTWCMapSDKAuthCallback {
    fun onAuthSuccess(mapOptions: MapOptions)
    fun onAuthFailure(message: String)
}
