package com.weather.mapsdk.enums

/**
 * Severity of an SDK log message. A message is logged when its level is at least the level set in
 * MapSdkOptions, so Info logs everything and Error only errors.
 */
enum class TWCLogLevel(val currentLevel: Int) {
    /**
     * A higher currentLevel is more severe; the check compares these numbers.
     */
    Info(1),
    Error(2)
}
