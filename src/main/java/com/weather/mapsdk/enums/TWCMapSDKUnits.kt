package com.weather.mapsdk.enums

/**
 * Units of the values shown on the map, stored as [value] under MAP_SETTINGS/TEMP_UNIT.
 */
enum class TWCMapSDKUnits(val value: Int) {
    /**
     * These ints are what is stored, so changing a value makes old settings read differently.
     */
    Metric(0),
    Imperial(1);

    companion object {
        /**
         * A value that no unit has reads as Imperial, the default.
         */
        fun fromInt(value: Int): TWCMapSDKUnits = entries.firstOrNull { it.value == value } ?: Imperial
    }
}
