package com.belronor.android.weather.ui.fragment.mapfragments

import com.weather.mapsdk.models.radar.LocalRadarSiteInfo

/** A row of the local radar picker. */
sealed class RadarItem {
    data class OnlineRadar(val info: LocalRadarSiteInfo) : RadarItem()
    data class OfflineRadar(val info: LocalRadarSiteInfo) : RadarItem()
    /**
     * Divider and OfflineHeader carry no data, so each is a single object.
     */
    object Divider : RadarItem()
    object OfflineHeader : RadarItem()
}
