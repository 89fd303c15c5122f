package com.weather.mapsdk.interfaces

interface OnTWCMapMoveEndListener {
    fun onMapMoved()
}
