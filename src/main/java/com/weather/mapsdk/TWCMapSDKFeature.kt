package com.weather.mapsdk

import android.os.Parcelable
import java.io.Serializable
import kotlinx.parcelize.Parcelize

/**
 * Base class for data received from GeoJson feature properties on the Android SDK when interacting with data on the map.
 * @property properties Map<String, Serializable?> value representing the properties associated with a given GeoJSON feature.
 * @constructor Constructs a [TWCMapSDKFeature].
 */
@Parcelize
open class TWCMapSDKFeature(
    override val properties: Map<String, Serializable?>
): TWCMapSDKFeatureProtocol, Parcelable {

    /**
     * Two features are equal only when both carry non-null storm_id and valid_time and those pairs
     * match; all other properties are ignored.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (other !is TWCMapSDKFeature) return false

        val thisStormId = this.properties["storm_id"]
        val thisValidTime = this.properties["valid_time"]
        val otherStormId = other.properties["storm_id"]
        val otherValidTime = other.properties["valid_time"]
        // A feature missing either key is equal only to itself, so such features never collapse
        // together in sets or maps.
        if (thisStormId == null || thisValidTime == null || otherStormId == null || otherValidTime == null){
            return false
        }

        return thisStormId == otherStormId &&
                thisValidTime == otherValidTime
    }

    override fun hashCode(): Int {
        val stormId = this.properties["storm_id"]
        val validTime = this.properties["valid_time"]
        return if (stormId != null && validTime != null) {
            // Example: hashes 7 and 2 give 7 * 31 + 2 = 219.
            stormId.hashCode() * 31 + validTime.hashCode()
        } else {
            // Falls back to identity hashing to stay consistent with equals, which treats key-less
            // features as equal only to themselves.
            System.identityHashCode(this)
        }
    }

    companion object
}
