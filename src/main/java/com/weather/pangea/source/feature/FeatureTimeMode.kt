package com.weather.pangea.source.feature

/**
 * How a feature product is timed: TIMED and MIXED products list instants, RANGED products list
 * ranges. MIXED keeps, of each feature, the time closest to the one asked; RANGED loads every time
 * valid at the asked instant.
 */
enum class FeatureTimeMode {
    /**
     * Names decode in any case through SunFeatureTimeModeSerializer.
     */
    TIMED,
    MIXED,
    RANGED
}
