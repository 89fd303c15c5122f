/*
 * Converts a tapped map feature's raw property map into a flat map of callout fields with
 * snake_case keys. The public updateCalloutsData first checks whether the feature carries a
 * LocalRadarData. If not, it branches on the suffix of the feature id to build earthquake,
 * tropical track, storm cell or alert fields. Along the way it reads the unit preference from
 * shared preferences and uses private helpers to coerce numbers, bucket impact scores and turn
 * degrees into compass names. The finished map is cast to Serializable values before it is
 * returned.
 */
package com.weather.mapsdk.utils

import android.annotation.SuppressLint
import android.content.Context
import com.weather.mapsdk.R
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.models.radar.LocalRadarData
import java.io.Serializable
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Holds only companion members, so callers use CalloutsHelper.updateCalloutsData and
 * getStormCellType without an instance.
 */
abstract class CalloutsHelper {
    companion object {
        /**
         * A Number value is returned as is, a string of digits and minus signs is parsed to Long,
         * and a string that also has dots or E is parsed to Double. A missing key, a null value or
         * other text yields defaultValue; for example "42" gives 42L, "3.5" gives 3.5 and "abc"
         * gives the default.
         */
        private fun getNumber(props: Map<String, *>, key: String, defaultValue: Number): Number {
            return props[key]?.let {
                if (it is Number) it
                else if (Regex("[0-9-]+").matches(it.toString()))
                    it.toString().toLong()
                else if (Regex("[0-9.Ee-]+").matches(it.toString()))
                    it.toString().toDouble()
                else defaultValue
            } ?: defaultValue
        }

        /**
         * Buckets a score as follows: exactly 0 gives type 0, up to 3 gives 1, up to 6 gives 2,
         * and anything larger gives 3, each with its hex color. Negative scores land in type 1,
         * since they are at most 3; 4.5 gives type 2.
         */
        private fun getImpactValues(value: Number): Map<String, Any> {
            val results = mutableMapOf<String, Any>()
            val valueFloat = value.toFloat()
            when {
                valueFloat == 0.0f -> {
                    results["impact_type"] = 0
                    results["impact_color"] = "#198038"
                }
                valueFloat <= 3f -> {
                    results["impact_type"] = 1
                    results["impact_color"] = "#EE9C1B"
                }
                valueFloat <= 6f -> {
                    results["impact_type"] = 2
                    results["impact_color"] = "#CC5A0C"
                }
                else -> {
                    results["impact_type"] = 3
                    results["impact_color"] = "#DA1E28"
                }
            }
            return results
        }

        /**
         * Angles between -180 and 0 are shifted into 0..360 first. Values above 360 or below -180
         * return "Unknown" without touching resources.
         */
        private fun degreesToCardinal(context: Context,d: Double): String {
            var degree = d
            if (degree < 0.0 && degree > -180.0) degree += 360.0
            if (degree > 360.0 || degree < -180.0) {
                return "Unknown"
            }
            val array = context.resources.getStringArray(R.array.map_directions)
            // Adding 11.25, half of a 22.5 degree sector, centres each of 16 sectors on its
            // direction. For example, 350 gives 361.25 % 360 = 1.25, which yields index 0. 100
            // gives 111.25 / 22.5 = 4.94, which yields index 4.
            return array[floor((degree + 11.25) % 360 / 22.5).toInt()]
        }

        // Tropical tracks helper function
        private fun getTrackPoint(featureType: String?): String {
            // A null or unrecognised feature type maps to an empty string, not null.
            return when (featureType) {
                "ForecastPosition" -> "forecast"
                "HistoryPosition" -> "observed"
                else -> ""
            }
        }

        /**
         * True only when the value under LocalRadarLayer is a LocalRadarData, which makes the hard
         * cast in the radar branch succeed.
         */
        private fun isLocalRadar(props: Map<String, Any?>) = props.containsKey("LocalRadarLayer") &&
                props["LocalRadarLayer"] is LocalRadarData

        /**
         * Takes the feature's properties, which it mutates by removing "id", and returns the
         * callout fields for that feature type. Local radar and alerts return early; every other
         * path ends with the common return at the bottom.
         */
        @SuppressLint("DefaultLocale")
        fun updateCalloutsData(context: Context, properties: MutableMap<String,Any?>): Map<String, Serializable?> {
            // Only the text after the last underscore selects the branch, so "layer_StormCells"
            // becomes "StormCells". An id without an underscore is used whole, and a missing id
            // becomes the string "null".
            val id = properties["id"].toString().substringAfterLast("_")
            val results = mutableMapOf<String,Any?>()
            properties.remove("id")
            // Falls back to Imperial when the TEMP_UNIT preference is absent.
            val units = TWCMapSDKUnits.fromInt(context.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE)?.getInt("TEMP_UNIT",
                TWCMapSDKUnits.Imperial.value) ?: TWCMapSDKUnits.Imperial.value)

            if (isLocalRadar(properties)) {
                val radarProps: LocalRadarData = properties["LocalRadarLayer"] as LocalRadarData
                val locationMap = mutableMapOf<String, Any?>()
                locationMap["latitude"] = radarProps.latitude
                locationMap["longitude"] = radarProps.longitude
                // Location is stored as the map's toString text, such as "{latitude=...,
                // longitude=...}", rather than as a nested map.
                results["location"] = locationMap.toString()
                results["site_id"] = radarProps.siteId
                results["status"] = radarProps.status
                results["name"] = radarProps.market?.name
                results["feature_type"] = "LocalRadarLayer"
                return results.serializable()
            } else {
                when(id) {
                    "Earthquakes" -> {
                        // Defaults to 0, so a missing magnitude is shown as "0.0"; 4.56 is shown
                        // as "4.6".
                        val magnitude = getNumber(properties, "mag", 0)
                        results["magnitude"] = String.format(Locale.US, "%.1f", magnitude.toFloat())
                        // validTime must be a non-null Long, because the hard cast throws
                        // otherwise.
                        results["valid_time"] = properties["validTime"] as Long
                        results["feature_type"] = "Earthquakes"
                        results["place"] = properties["place"]
                    }
                    "TropicalTracks", "TestTropicalTracks" -> {
                        // Safe casts leave a field null when the property is absent or not a
                        // String.
                        results["track_point_type"] = properties["storm_type_cd"] as? String
                        results["track_point_sub_type"] = properties["storm_sub_type_cd"] as? String
                        results["track_name"] = properties["storm_name"] as? String
                        results["track_point_location"] = properties["track_point_location"] as? String
                        results["storm_id"] = properties["storm_id"] as? String
                        results["track_point"] = getTrackPoint(properties["stormFeatureType"] as? String)

                        // Speed stays 0 unless heading holds both storm_dir_cardinal and storm_spd
                        // and the speed is a Number.
                        var stormSpeed = 0f
                        // The heading must be null or a HashMap, because any other type makes this
                        // cast throw.
                        val headingData = properties["heading"] as HashMap<String, Any?>?
                        if (headingData != null) {
                            if (headingData.containsKey("storm_dir_cardinal") && headingData.containsKey("storm_spd")) {
                                results["track_point_dir_cardinal"] = headingData["storm_dir_cardinal"].toString()
                                val speed = headingData["storm_spd"]
                                if (speed is Number) stormSpeed = speed.toFloat()
                            }
                        }

                        // A default of -1 marks a missing wind value, so imperial output shows
                        // "-1" and metric output shows that value after conversion.
                        val maxSustainedWind = getNumber(properties, "max_sustained_wind", -1)
                        val windGust = getNumber(properties, "wind_gust", -1)

                        if (units == TWCMapSDKUnits.Metric) {
                            // Inputs are treated as mph and converted to km/h, then "%.0f" rounds
                            // each to a whole number string.
                            val trackPointMaxWind = String.format(Locale.US, "%.0f", SpeedUnit.MILES_PER_HOUR.toKilometersPerHour(maxSustainedWind.toFloat()))
                            results["track_point_max_wind"] = trackPointMaxWind
                            results["track_point_max_wind_units"] = "km/h"

                            val trackPointWindGust = String.format(Locale.US, "%.0f", SpeedUnit.MILES_PER_HOUR.toKilometersPerHour(windGust.toFloat()))
                            results["track_point_wind_gust"] = trackPointWindGust
                            results["track_point_wind_gust_units"] = "km/h"

                            val trackPointSpeed = String.format(Locale.US, "%.0f", SpeedUnit.MILES_PER_HOUR.toKilometersPerHour(
                                    stormSpeed
                                )
                            )
                            results["track_point_speed"] = trackPointSpeed
                            results["track_point_speed_units"] = "km/h"
                        } else {
                            // Imperial output keeps the mph values and only rounds them to whole
                            // numbers.
                            val trackPointMaxWind = String.format(Locale.US, "%.0f", maxSustainedWind.toFloat())
                            results["track_point_max_wind"] = trackPointMaxWind
                            results["track_point_max_wind_units"] = "mph"

                            val trackPointWindGust = String.format(Locale.US, "%.0f", windGust.toFloat())
                            results["track_point_wind_gust"] = trackPointWindGust
                            results["track_point_wind_gust_units"] = "mph"

                            val trackPointSpeed = String.format(Locale.US, "%.0f", stormSpeed)
                            results["track_point_speed"] = trackPointSpeed
                            results["track_point_speed_units"] = "mph"
                        }
                        results["track_point_datetime"] = properties["adv_dt_tm"] as? String
                        results["feature_type"] = id
                    }
                    "StormCells" -> {
                        // Flips the reported direction by 180 degrees and wraps it into range; for
                        // example, 270 becomes 90 and 45 becomes 225. toInt truncates any fraction
                        // before the flip.
                        val movement = (getNumber(properties,"storm_dir", 0).toInt() + 180) % 360
                        val movementString = degreesToCardinal(context, movement.toDouble())
                        val speed = getNumber(properties,"storm_speed", 0)
                        val rainRate = getNumber(properties, "PR", 0).toFloat()
                        val hailSize = getNumber(properties, "MH", 0).toFloat()
                        // storm_type must be an Int, because the hard cast throws on a missing or
                        // non-Int value.
                        results["storm_type"] = getStormCellType(properties["storm_type"] as Int)
                        results["storm_id"] = properties["storm_id"]
                        results["storm_dir"] = movementString


                        if (units == TWCMapSDKUnits.Metric) {
                            // Metric keeps the speed as given in m/s, rounded, while the imperial
                            // branch converts from m/s to mph.
                            results["storm_speed"] = speed.toDouble().roundToInt()
                            results["storm_speed_unit"] = "m/s"
                            results["precip_rate_unit"] = "mm/hr"
                            results["precip_rate"] = String.format(Locale.US, "%.0f", rainRate)
                            // Hail size arrives in inches and is multiplied by 25.4 to get
                            // millimetres, so 1.5 gives "38.1".
                            results["max_hail_size"] = String.format(Locale.US, "%.1f", hailSize * 25.4f)
                            results["max_hail_size_units"] = "mm"
                        } else {
                            results["storm_speed"] = SpeedUnit.METERS_PER_SECOND.toMilesPerHour(speed.toDouble()).roundToInt()
                            results["storm_speed_unit"] = "mph"
                            results["precip_rate_unit"] = "in/hr"
                            // Rain rate arrives in mm/hr and is multiplied by inches per
                            // millimetre, so 25.4 gives "1.0".
                            results["precip_rate"] = String.format(Locale.US, "%.1f", rainRate * 0.0393701f)
                            results["max_hail_size"] = String.format(Locale.US, "%.1f", hailSize)
                            results["max_hail_size_units"] = "in"
                        }

                        (getImpactValues(getNumber(properties, "FP", 0))).run {
                            // FP, HP, WP, TP and HS each pass through getImpactValues with a
                            // default of 0. A missing score therefore reads as type 0 with its
                            // color.
                            results["flood_potential"] = this["impact_type"]
                            results["flood_potential_color"] = this["impact_color"]
                        }
                        (getImpactValues(getNumber(properties, "HP", 0))).run {
                            results["hail_potential"] = this["impact_type"]
                            results["hail_potential_color"] = this["impact_color"]
                        }
                        (getImpactValues(getNumber(properties, "WP", 0))).run {
                            results["wind_potential"] = this["impact_type"]
                            results["wind_potential_color"] = this["impact_color"]
                        }
                        (getImpactValues(getNumber(properties, "TP", 0))).run {
                            results["tornado_potential"] = this["impact_type"]
                            results["tornado_potential_color"] = this["impact_color"]
                        }
                        (getImpactValues(getNumber(properties, "HS", 0))).run {
                            results["overall_potential"] = this["impact_type"]
                            results["overall_potential_color"] = this["impact_color"]
                        }

                        results["valid_time"] = properties["validTime"] as Long
                        // Probabilities are rounded to whole numbers, and a missing one reads "0".
                        results["hail_probability"] = String.format(Locale.US,"%.0f", getNumber(properties,"PH", 0).toFloat())
                        results["hail_probability_unit"] = "percentage"
                        results["severe_hail_probability"] = String.format(Locale.US,"%.0f", getNumber(properties,"PS", 0).toFloat())
                        results["severe_hail_probability_unit"] = "percentage"
                        results["feature_type"] = id
                    }
                    "Alerts Layer" -> {
                        // The two effective-time fields are copied raw and may stay null. The
                        // fields below use toString, so a missing key becomes the text "null".
                        results["effective_time_local_timezone"] = properties["effectiveTimeLocalTimeZone"]
                        results["effective_time_local"] = properties["effectiveTimeLocal"]
                        results["country_code"] = properties["countryCode"].toString()
                        results["significance"] = properties["significance"].toString()
                        results["phenomena"] = properties["phenomena"].toString()
                        results["category"] = properties["category"].toString()
                        results["alert_color"] = properties["fillColor"].toString()
                        results["feature_type"] = "Alerts Layer"
                        results["detail_key"] = properties["detailKey"].toString()
                        results["event_description"] = properties["event_description"].toString()
                        results["event_description_es"] = properties["event_description_es"].toString()
                        // Returns here with the same result the shared return at the end would
                        // give.
                        return results.serializable()
                    }
                    else -> results["feature_type"] = ""
                }
            }
            // An unrecognised id reaches here with only an empty feature_type.
            return results.serializable()
        }

        // Every value put above is a String, a Number, null or a property value of the feature.
        @Suppress("UNCHECKED_CAST")
        private fun Map<String, Any?>.serializable() = this as Map<String, Serializable?>

        /**
         * Bits are tested in the order 8, 16, 4, 2, 1, mapping to 5, 4, 3, 2, 1, and the first set
         * bit wins. For example, 12 (8 and 4) gives 5, 6 gives 3, and 0 gives 0.
         */
        fun getStormCellType(i: Int): Int {
            return when {
                i and 8 != 0 -> 5
                i and 16 != 0 -> 4
                i and 4 != 0 -> 3
                i and 2 != 0 -> 2
                i and 1 != 0 -> 1
                else -> 0
            }
        }
    }
}
