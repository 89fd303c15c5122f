package com.weather.mapsdk.props

import com.weather.mapsdk.enums.TWCLogLevel

/**
 * What an app registers: the SDK key checked by provisioning, the optional local radar key, and
 * the lowest level that is logged.
 */
class MapSdkOptions(
    val apiKey: String?,
    val localRadarKey: String? = null,
    val logLevel: TWCLogLevel = TWCLogLevel.Error
)
