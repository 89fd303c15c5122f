package com.weather.mapsdk.interfaces

/**
 * Supplies the style URI of a custom TWCMapSDKStyle.
 */
interface OnTWCMapStyleResolveCallback {
    /**
     * May return null, and the custom style then has no URI.
     */
    fun styleValue(): String?
}
