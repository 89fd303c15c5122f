package com.weather.mapsdk.enums

/**
 * Alert categories, one for each category of res/raw/map_alert_styles.xml, whose Alert elements
 * are matched through the code "<category>_Alert".
 */
enum class TWCMapSDKAlertLayerType(val code: String) {
    Tropical("Tropical_Alert"),
    Severe("Severe_Alert"),
    Flood("Flood_Alert"),
    Winter("Winter_Alert"),
    Fire("Fire_Alert"),
    Marine("Marine_Alert"),
    Other("Other_Alert");

    companion object {
        /**
         * An exact, case-sensitive match on the full code: "Flood_Alert" matches, "Flood" or
         * "flood_alert" give null.
         */
        fun fromCode(code: String): TWCMapSDKAlertLayerType? = entries.firstOrNull { it.code == code }
    }
}
