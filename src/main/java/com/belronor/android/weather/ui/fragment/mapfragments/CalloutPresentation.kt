package com.belronor.android.weather.ui.fragment.mapfragments

import com.weather.mapsdk.utils.WLatLng
import java.util.TimeZone

/**
 * What the callouts need from the user's place: the time zone of their dates, the city and position
 * that tropical cards measure the distance to, and whether distances are in miles.
 */
data class CalloutPresentation(
    val timeZone: TimeZone,
    val currentCity: String?,
    val currentPos: WLatLng?,
    val units: Units
) {
    /**
     * True when distances are shown in miles; as a data class it compares by value.
     */
    data class Units(val mph: Boolean)
}
