package com.weather.mapsdk.interfaces

interface OnLocalRadarSiteAddedListener {
    fun localRadarSiteAdded(siteId: String)
}
