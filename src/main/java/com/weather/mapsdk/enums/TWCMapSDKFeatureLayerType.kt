/*
 * Lists the feature layer kinds, each with the product key used to request its data, a location
 * and a code string. All constants start at GeoPoint(0.0, 0.0). Only Lightning overrides
 * setLightningLocation to replace that point, and TWCMapSDKFeatureLayer reads it when building the
 * lightning filter.
 */
package com.weather.mapsdk.enums

import android.util.Log
import com.weather.mapsdk.TWCMapSDK
import com.weather.pangea.geography.GeoPoint

enum class TWCMapSDKFeatureLayerType(productKey: String, geoPoint: GeoPoint, code: String) {
    Earthquakes("601", GeoPoint(0.0, 0.0), "Earthquakes_Feature"),
    TropicalTracks("9066", GeoPoint(0.0, 0.0), "TropicalTracks_Feature"),
    TestTropicalTracks("mockactivetropicaltracks", GeoPoint(0.0, 0.0), "TestTropicalTracks_Feature"),
    StormCells("790", GeoPoint(0.0, 0.0), "StormCells_Feature"),
    Lightning("403", GeoPoint(0.0, 0.0), "Lightning_Feature") {
        override fun setLightningLocation(latitude: Double, longitude: Double) {
            try {
                // GeoPoint takes longitude before latitude, so the arguments are swapped relative
                // to this method's parameters.
                this.geoPoint = GeoPoint(longitude, latitude)
            } catch (ex: Exception) {
                val errorMessage = ex.message.toString()
                if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) {
                    Log.e("MapSDKv2", "${Lightning::class.java.simpleName}: $errorMessage")
                }
            }
        }
    },
    TemperaturePlots("103", GeoPoint(0.0, 0.0), "TemperaturePlots_Feature");

    /**
     * The base version does nothing, so calling it on any constant other than Lightning has no
     * effect.
     */
    open fun setLightningLocation(latitude: Double, longitude: Double) {}

    /**
     * An enum constant is a single shared instance, so an assignment here is seen by every later
     * reader in the process.
     */
    lateinit var geoPoint: GeoPoint
    private lateinit var productKey: String
    lateinit var code: String

    /**
     * The constructor parameters are not properties, so this block copies them into the lateinit
     * fields before any member is used.
     */
    init {
        this.productKey = productKey
        this.geoPoint = geoPoint
        this.code = code
    }

    internal fun productKey(): String = productKey
}
