package com.weather.mapsdk.utils

/**
 * The data-server setting: the system property `weather.dataServer`, a base URL. When it is set,
 * the service URLs that the SDK fixes (tile server, vector feature API, alert detail, provisioning) are
 * `$base$path`; when it is not, this gives null and the SDK keeps its own URLs.
 */
internal fun dataServerUrl(path: String): String? =
    System.getProperty("weather.dataServer")?.let { it.trimEnd('/') + path }
