package com.weather.mapsdk.interfaces

import com.weather.mapsdk.TWCMapView

interface OnTWCMapReadyCallback {
    fun onMapReady(mapView: TWCMapView)
}
