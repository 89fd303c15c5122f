/*
 * Maps each map legend layer to the base name of its drawable resource. Names ending in an
 * underscore get a unit suffix chosen by the imperial flag; all other names are returned
 * unchanged.
 */
package com.belronor.android.weather.utils

import com.wlex.android.weather.R

enum class TWCMapSDKLegendType(
    private val legendName: String,
    private val metric: String = "",
    private val english: String = ""
) {
    LOCALRADAR("legendsrain"),
    RADAR("legendsrainsnow"),
    TEMP("legendstemp_", "c", "f"),
    WIND("legendswindspeed_", "kph", "mph"),
    SNOW("legendssnow_", "cm", "in"),
    ROAD("legendsroadindex"),
    NONE("");

    /**
     * Lists the drawables these names can resolve to; resourceNameForUnit returns null only if
     * this list is empty.
     */
    private val legendImagesArray =
        intArrayOf(
            R.drawable.legendsrain,
            R.drawable.legendsrainsnow,
            R.drawable.legendstemp_c,
            R.drawable.legendstemp_f,
            R.drawable.legendswindspeed_kph,
            R.drawable.legendswindspeed_mph,
            R.drawable.legendssnow_cm,
            R.drawable.legendssnow_in,
            R.drawable.legendsroadindex
        )

    fun resourceNameForUnit(isImperial: Boolean): String? {
        if (legendImagesArray.isEmpty()) return null

        // For TEMP, true gives "legendstemp_f" and false gives "legendstemp_c"; RADAR gives
        // "legendsrainsnow" either way, and NONE gives an empty name.
        val unitSuffix = if (isImperial) english else metric
        return if (legendName.contains("_")) {
            "$legendName$unitSuffix"
        } else {
            legendName
        }
    }
}
