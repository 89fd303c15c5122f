package com.weather.mapsdk.interfaces

/**
 * Declares no members.
 */
interface TWCMapSDKEventCallbacks
