/*
 * Describes one local radar entry that Gson reads from JSON, matching camelCase or snake_case keys
 * as each @SerializedName gives them.
 */
package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

/**
 * Coordinates, radius, speed and opaqueness are kept as nullable strings, so callers must parse
 * them and handle null.
 */
data class LocalRadars(
    @SerializedName("name")
    var name : String? = null,
    @SerializedName("latitude")
    var latitude : String? = null,
    @SerializedName("longitude")
    var longitude : String? = null,
    @SerializedName("opaqueness")
    var opaqueness : String? = null,
    @SerializedName("queryPastID")
    var queryPastID : String? = null,
    @SerializedName("radiusMiles")
    var radiusMiles : String? = null,
    @SerializedName("speedSeconds")
    var speedSeconds : String? = null,
    @SerializedName("map_id")
    var mapId : String? = null,
    @SerializedName("layer_id")
    var layerId : String? = null
)
