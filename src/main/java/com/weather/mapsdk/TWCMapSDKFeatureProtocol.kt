package com.weather.mapsdk

import java.io.Serializable

/**
 * A tapped feature as handed to OnTWCMapTouchEventCallback.onTap.
 */
interface TWCMapSDKFeatureProtocol {
    /**
     * Values may be null; a key can be present with no value.
     */
    val properties: Map<String, Serializable?>
}
