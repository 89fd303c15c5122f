package com.weather.mapsdk.interfaces

import com.weather.mapsdk.models.TWCMapSDKMarker

interface OnTWCMapMarkerTapCallback {
    /**
     * The list can hold several markers.
     */
    fun onMarkerTap(markers: List<TWCMapSDKMarker>)
}
