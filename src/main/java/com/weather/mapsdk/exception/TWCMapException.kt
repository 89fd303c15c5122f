package com.weather.mapsdk.exception

/**
 * Unchecked, so callers need not declare it.
 */
class TWCMapException(message: String) : RuntimeException(message)
