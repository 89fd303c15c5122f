/*
 * Static helpers that turn raw map-feature property values into display data for callouts: dates
 * from epoch milliseconds or ISO 8601 text, storm-cell and tropical-system icons and labels,
 * impact levels, text picked by language tag, styled description text and relative times. All
 * members sit in the companion object of an abstract class, so callers use them without an
 * instance, and they share no mutable state. Dates usually flow from getDateFromMilli or
 * getDateFromISO8601 into formatDate or timeAgo, and description strings pass through
 * replaceSpecialChar inside colorize. parseISO8601, the pattern overload of formatDate and timeAgo
 * log failures through ALog and return null or an empty string instead of throwing.
 */
package com.belronor.android.framework.app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.wlex.android.weather.R
import com.belronor.android.framework.log.ALog
import com.belronor.android.weather.utils.TWCMapSDKLegendType

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class CalloutsHelper {

    companion object {

        /**
         * Maps each raster layer type to its legend; the three radar layers share the RADAR legend
         * and Satellite maps to NONE.
         */
        private val layerTypeToLegendMapping = mapOf(
            TWCMapSDKRasterLayerType.Temperature to TWCMapSDKLegendType.TEMP,
            TWCMapSDKRasterLayerType.Radar to TWCMapSDKLegendType.RADAR,
            TWCMapSDKRasterLayerType.RadarOverSatellite to TWCMapSDKLegendType.RADAR,
            TWCMapSDKRasterLayerType.RoadWeather to TWCMapSDKLegendType.ROAD,
            TWCMapSDKRasterLayerType.Satellite to TWCMapSDKLegendType.NONE,
            TWCMapSDKRasterLayerType.Snowfall to TWCMapSDKLegendType.SNOW,
            TWCMapSDKRasterLayerType.WindSpeed to TWCMapSDKLegendType.WIND,
            TWCMapSDKRasterLayerType.RadarFcst24hr to TWCMapSDKLegendType.RADAR,
        )

        /**
         * Any boxed Number is taken as epoch milliseconds, and a Double is truncated by toLong.
         * Anything else, including strings and a missing key, goes to the ISO 8601 parser under
         * the same key.
         */
        fun getDateFromMilli(properties: Map<String, Any?>, epochMilliSecKey: String): Date?  {
            val x: Any? = properties[epochMilliSecKey]
            if (x is Number) {
                return Date(x.toLong())
            } else {
                return getDateFromISO8601(properties, epochMilliSecKey);
            }
        }

        /**
         * Both a real null and the text "null" (the toString of a JSON null) yield null without
         * reaching the parser, so nothing is logged for them.
         */
        fun getDateFromISO8601(properties: Map<String, Any?>, datetimeKey: String): Date? {
            val date = properties[datetimeKey]
            return if (date != null && date.toString() != "null") parseISO8601(date, "yyyy-MM-dd'T'HH:mm:ssX") else null
        }

        /**
         * Takes the value directly with the same fixed pattern; unlike the map overload, the text
         * "null" is passed on, fails to parse and is logged.
         */
        fun getDateFromISO8601(date: Any?): Date?  {
            return if (date != null) parseISO8601(date, "yyyy-MM-dd'T'HH:mm:ssX") else null
        }

        /**
         * A new format is built on each call in Locale.US, so parsing does not depend on the
         * device locale. The X in the callers' pattern accepts a Z suffix or offsets like +05,
         * +0530 or +05:30.
         */
        fun parseISO8601(date: Any?, dateFmtStr: String): Date? {
            try {
                if (date != null) {
                    val df = SimpleDateFormat(dateFmtStr, Locale.US)
                    val docTime = date.toString()
                    // Strip leading and trailing whitespace/control characters before parsing
                    var startStrip = 0
                    var endStrip = docTime.length - 1
                    // While stripping is false, the scan moves startStrip forward past leading
                    // blanks; at the first visible character it switches to moving endStrip
                    // backward.
                    var stripping = false
                    while (startStrip <= endStrip) {
                        // Any char up to the space character counts, so tab, CR, LF and other
                        // control characters are trimmed along with spaces.
                        val isWhiteSpace = docTime[if (stripping) endStrip else startStrip] <= ' '
                        if (!stripping) {
                            if (!isWhiteSpace) {
                                stripping = true
                            } else {
                                startStrip++
                            }
                        } else if (!isWhiteSpace) {
                            break
                        } else {
                            endStrip--
                        }
                    }
                    // All-blank input leaves startStrip one past endStrip, so the empty string
                    // fails to parse and null is returned after logging. parse may also succeed
                    // without consuming trailing text after a full match.
                    return df.parse(docTime.subSequence(startStrip, endStrip + 1).toString());
                }
            } catch (e: Exception) {
                ALog.e.tagMsg("parse date failed ",e)
            }
            return null
        }

        /**
         * Pairs a drawable and a string resource so a storm cell's icon and label are returned
         * together.
         */
        data class FeatureInfo(@DrawableRes val iconRes:Int, @StringRes val typeRes:Int)
        fun getStormCellIconAndNameFromType(type: Serializable?): FeatureInfo {
            /**
             * Non-Number types, numeric strings included, become null; a Double such as 4.7 is
             * truncated to 4.
             */
            val typeInt = (type as? Number)?.toInt()

            /**
             * Higher types are checked first; 1 and 2 share the hail icon and label, and 0, null
             * and any other value get the type0 icon with the strong-storm label.
             */
            if ( typeInt == 5) {
                return FeatureInfo(R.drawable.map_stormcell_type5,R.string.geo_callout_storm_type_tornadic_debris_storm)
            } else if ( typeInt == 4) {
                return FeatureInfo(R.drawable.map_stormcell_type4,R.string.geo_callout_storm_type_tornadic_storm)
            } else if ( typeInt == 3) {
                return FeatureInfo(R.drawable.map_stormcell_type3,R.string.geo_callout_storm_type_rotating_storm)
            } else if ( typeInt == 2 || typeInt == 1) {
                return FeatureInfo(R.drawable.map_stormcell_type2,R.string.geo_callout_storm_type_hail_storm)
            } else if (typeInt != 0 && typeInt != null) {
                return FeatureInfo(R.drawable.map_stormcell_type0,R.string.geo_callout_storm_type_strong_storm)
            } else {
                return FeatureInfo(R.drawable.map_stormcell_type0,R.string.geo_callout_storm_type_strong_storm)
            }
        }

        /**
         * Parallel to TROPICAL_FUTURE_ICONS entry for entry, so one index from getTropicalIconIdx
         * picks the same kind of system for past and forecast points. Both hold eight entries,
         * matching the highest index 7; the -1 index is out of range and callers must check it.
         */
        val TROPICAL_PAST_ICONS = intArrayOf(
            R.drawable.map_trop_depression_past,
            R.drawable.map_trop_tropical_past,
            R.drawable.map_trop_hurricane_past,
            R.drawable.map_trop_hurricane_past1,
            R.drawable.map_trop_hurricane_past2,
            R.drawable.map_trop_hurricane_past3,
            R.drawable.map_trop_hurricane_past4,
            R.drawable.map_trop_hurricane_past5
        )
        val TROPICAL_FUTURE_ICONS = intArrayOf(
            R.drawable.map_trop_depression,
            R.drawable.map_trop_tropical,
            R.drawable.map_trop_hurricane,
            R.drawable.map_trop_hurricane1,
            R.drawable.map_trop_hurricane2,
            R.drawable.map_trop_hurricane3,
            R.drawable.map_trop_hurricane4,
            R.drawable.map_trop_hurricane5
        )

        /**
         * A value that is present but not a String falls back to default, the same as a missing
         * key.
         */
        fun getString(properties: Map<String, Any?>, key: String?, default: String?): String {
            return properties[key] as? String ?: default!!
        }

        /**
         * Parses the value's toString, so the Integer 5 or the text "5" give 5, while "5.0", "" or
         * " 5" give default.
         */
        fun parseInt(value: Any?, default: Int): Int {
            if (value == null) {
                return default
            }
            return try {
                Integer.parseInt(value.toString())
            } catch (e: NumberFormatException) {
                default
            }
        }

        // Index into the tropical icon arrays: 0 - depression and other systems, 1 - tropical storm,
        // 2-7 - category 0-5 + 2, -1 - unknown type
        fun getTropicalIconIdx(type: String, categoryStr: String?): Int {
            // Clamping maps "7" to 5 and "-1" or non-numeric text to 0 before the +2 offset is
            // added.
            val category = Math.min(5, Math.max(0, parseInt(categoryStr, 0)))
            return when (type) {
                "DB", "DS", "ET", "EX", "IN", "LO", "PT", "RO", "SD", "SS", "TD", "WV", "PTC" -> 0
                "TC" -> {
                    // For TC the whole code is compared first: "TC.IO.1" and "TC.IO.2" choose the
                    // tropical storm icon. Other dotted codes parse to category 0 and give index
                    // 2.
                    val code = categoryStr ?: ""
                    if (code == "TC.IO.1" || code == "TC.IO.2") 1 else category + 2
                }
                "HU", "ST", "TY" -> category + 2
                "TS" -> 1
                else -> -1
            }
        }

        /**
         * Builds a label from the type code and a subType category clamped to 0..5 as in
         * getTropicalIconIdx; codes that need no label and unknown codes yield an empty string.
         */
        fun getTropicalType(context: Context, type: String, subType: String, id: String): String {
            val category = Math.min(5, Math.max(0, parseInt(subType, 0)))
            return when (type) {
                "DB", "DS", "ET", "IN", "LO", "WV" -> ""
                "EX" -> context.resources.getString(R.string.map_trop_type_extra_tropical)
                "HU" -> {
                    val hurricane = context.resources.getString(R.string.map_trop_type_hurricane)
                    // subType "3" gives the category label, " 3 " and the hurricane label, while
                    // "0" or "x" give the hurricane label alone.
                    if (category > 0) {
                        context.resources.getString(R.string.map_trop_type_category) + " " + category + " " + hurricane
                    } else {
                        hurricane
                    }
                }
                "PT" -> context.resources.getString(R.string.map_trop_type_pt_trop_cyclone)
                "RO" -> context.resources.getString(R.string.map_trop_type_remnant)
                "SD" -> context.resources.getString(R.string.map_trop_type_subtropical_depression)
                "SS" -> context.resources.getString(R.string.map_trop_type_subtropical_storm)
                "ST" -> context.resources.getString(R.string.map_trop_type_super_typhoon)
                "TC" -> when (if (id.startsWith("IO")) category else -1) {
                    1 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone1)
                    2 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone2)
                    3 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone3)
                    4 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone4)
                    5 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone5)
                    else -> context.resources.getString(R.string.map_trop_type_tropical_cyclone)
                }
                "TD" -> context.resources.getString(R.string.map_trop_type_tropical_depression)
                "TS" -> context.resources.getString(R.string.map_trop_type_tropical_storm)
                "TY" -> context.resources.getString(R.string.map_trop_type_typhoon)
                "PTC" -> context.resources.getString(R.string.map_trop_type_ptc_trop_cyclone)
                else -> ""
            }
        }

        /**
         * Levels 0 to 3 map to labels; any other level, negatives included, yields an empty
         * string.
         */
        fun getImpactValue(i: Int, context: Context): String {
            return when (i) {
                0 -> context.getString(R.string.geo_callout_none_impact)
                1 -> context.getString(R.string.geo_callout_low_impact)
                2 -> context.getString(R.string.geo_callout_moderate_impact)
                3 -> context.getString(R.string.geo_callout_high_impact)
                else -> ""
            }
        }

        /**
         * Month and weekday names follow the default locale, while the hours and the z zone name
         * follow the given zone.
         */
        fun formatDate(date: Date?, timeZone: TimeZone): String {
            if (date == null) {
                return ""
            } else {
                val dateFormat = SimpleDateFormat("h:mma z EEE MMM d, yyyy", Locale.getDefault())
                dateFormat.setTimeZone(timeZone)
                return dateFormat.format(date)
            }
        }

        /**
         * The regex removes a GMT offset such as "GMT+05:30" or "GMT-4" that z can print for zones
         * without a short name, leaving the spaces around it. Errors, such as an invalid pattern,
         * are logged and give an empty string.
         */
        fun formatDate(pattern: String?, date: Date?, timeZone: TimeZone): String {
            try {
                val dateFormat = SimpleDateFormat(pattern, Locale.getDefault()).apply {
                    this.timeZone = timeZone
                }

                return dateFormat.format(date).replace("GMT[+-][0-9:]*".toRegex(), "")
            } catch (e: Exception) {
                ALog.e.tagMsg(this, "Format callout date ",e)
                return ""
            }
        }

        @Throws(JSONException::class)
        fun textForCurrentLanguage(texts: JSONArray): JSONObject? {
            val local = Locale.getDefault().toLanguageTag()
            // Only an exact match on the full language tag counts, so "en-US" does not match "en".
            // Every element is converted first, so a non-object entry throws even when an earlier
            // entry matched. The SDK's alert detail names the code description_language_code.
            return (0 until texts.length()).map { texts.getJSONObject(it) }.find { it.optString("description_language_code") == local }
        }

        /**
         * Returns a SpannableString when at least two upper-case runs get styled, and otherwise
         * the cleaned plain String. The semibold font is loaded from assets on every call, named
         * by a string resource plus .ttf.
         */
        fun colorize(context: Context, txt: String): CharSequence {
            if (TextUtils.isEmpty(txt)) {
                return txt
            }

            val text = replaceSpecialChar(txt)
            // uppercase counts the capitals in the current run of non-lower-case chars, tidx is
            // where the run began, p its last index, and replaced counts styled runs.
            var uppercase = 0
            var p = 0
            var idx = -1
            var tidx = -1
            var replaced = 0

            val spannable = SpannableString(text)
            val semibold: Typeface =
                Typeface.createFromAsset(
                    context.assets, "fonts/"
                            + context.resources.getString(R.string.font_figtree_semi_bold)
                            + ".ttf"
                )
            val col: Int = Color.BLACK

            // A black span covers the whole text, so unstyled parts are black as well when the
            // spannable is returned.
            spannable.setSpan(ForegroundColorSpan(col), 0, text.length, 0)

            // Highlight runs of upper-case text (e.g. headings) with a bold typeface
            for (i in text.indices) {
                val chr = text[i]
                // Spaces, digits and punctuation don't end a run; only a lower-case letter does,
                // so "FLOOD WATCH IN EFFECT" stays one run.
                if (!Character.isLowerCase(chr)) {
                    if (tidx < 0) {
                        tidx = i
                    }
                    if (Character.isUpperCase(chr)) {
                        uppercase++
                    }
                    p = i
                } else if (uppercase > 2) {
                    // p backs up until it sits on a capital preceded by a capital, which drops the
                    // capital that starts the next word. In "HEAVY RAIN Expected", p falls from
                    // the E of Expected to 9, styling "HEAVY RAIN".
                    while (p > tidx) {
                        if (Character.isUpperCase(text[p]) && Character.isUpperCase(
                                text[p - 1]
                            )
                        ) {
                            break
                        }
                        p--
                    }
                    // The trimmed run must be longer than three chars: in "NWS is", p ends at 2,
                    // which does not exceed tidx + 2, so nothing is styled.
                    if (p > tidx + 2) {
                        spannable.setSpan(
                            ForegroundColorSpan(col), tidx, p + 1, 0
                        )
                        spannable.setSpan(TypefaceSpan(semibold), tidx, p + 1, 0)
                        replaced++
                    }
                    uppercase = 0
                    tidx = -1
                    p = -1
                } else {
                    // A lower-case letter after two or fewer capitals resets the run without
                    // styling.
                    uppercase = 0
                    tidx = -1
                    p = -1
                }
            }
            // A run that reaches the end of the text never meets a lower-case letter, so it is
            // never styled; with fewer than two styled runs the spans are dropped.
            return if (replaced > 1) {
                spannable
            } else {
                text
            }
        }

        /**
         * $$ and && become spaces, single line breaks join into spaces and blank-line breaks are
         * kept: "a\r\nb\n\nc" becomes "a b\n\nc". The form feed serves as a marker, so any form
         * feed already in the text also becomes a paragraph break.
         */
        fun replaceSpecialChar(desc: String): String {
            var updatedDesc = desc
            if (!TextUtils.isEmpty(updatedDesc)) {
                updatedDesc = updatedDesc.replace("\$\$", " ")
                updatedDesc = updatedDesc.replace("&&", " ")
                updatedDesc = updatedDesc.replace("\r\n", "\n")
                updatedDesc = updatedDesc.replace("\n\n", "\u000C")
                updatedDesc = updatedDesc.replace("\n", " ")
                updatedDesc = updatedDesc.replace("\u000C", "\n\n")
            } else {
                updatedDesc = ""
            }
            return updatedDesc
        }

        /**
         * Past times under a day read as minutes or hours ago, future times under a day as a bare
         * count, and past times under a week as days ago. Everything else, including future times
         * a day or more ahead, is formatted with dateFmt in the given zone.
         */
        fun timeAgo(context: Context, dateFmt: String, date: Date?, timeZone: TimeZone): String {
            if (date == null) {
                return ""
            }
            return try {
                val past = System.currentTimeMillis() - date.time // ms since date
                val isPast = past >= 0
                val diffmilli = Math.abs(past.toDouble()).toLong()
                // toHours truncates, so 1h59m gives 1.0 and counts as under 2 hours.
                val diffHours: Double = TimeUnit.MILLISECONDS.toHours(diffmilli).toDouble()

                if (isPast && diffHours < 24) {
                    when {
                        // 45 minutes ago gives diffHours 0 and the minutes string with 45; 3h10m
                        // ago gives 3 hours.
                        diffHours < 1 -> {
                            val minutes = TimeUnit.MILLISECONDS.toMinutes(diffmilli)
                            context.getString(R.string.timeago_n_minutes_ago_compact, minutes.toInt())
                        }
                        diffHours < 2 -> context.getString(R.string.timeago_one_hour_ago_long)
                        else -> context.getString(R.string.timeago_n_hours_ago_compact, diffHours.toInt())
                    }
                } else if (!isPast && diffHours < 24) {
                    when {
                        diffHours < 1 -> {
                            val timeStr = TimeUnit.MILLISECONDS.toMinutes(diffmilli)
                            "%d ".format(Locale.US, timeStr.toInt()) + context.getString(R.string.timeago_minutes_long)
                        }
                        diffHours < 2 -> "1 " + context.getString(R.string.timeago_hour_long)
                        else -> "%d ".format(Locale.US, diffHours.toInt()) + context.getString(R.string.timeago_hours_long)
                    }

                } else if (isPast && diffHours < 168) {
                    // Days are rounded from whole hours: 35 hours gives 1 and the one-day label,
                    // 36 hours gives 1.5, which rounds to 2, and 167 hours gives 7.
                    val days = Math.round(diffHours / 24).toInt()
                    if (days == 1) {
                        context.getString(R.string.timeago_one_day_ago_long)
                    } else {
                        context.getString(R.string.timeago_n_days_ago_long, days)
                    }
                } else {
                    // Uses the default locale and the given zone, while future counts are
                    // formatted with Locale.US digits.
                    val df = SimpleDateFormat(dateFmt, Locale.getDefault()).apply {
                        this.timeZone = timeZone
                    }
                    df.format(date)
                }
            } catch (e: Exception) {
                // Any failure, such as a bad dateFmt or a string resource whose format arguments
                // don't match, is logged and yields an empty string.
                ALog.e.tagMsg("CalloutInfoGroup", "Format callout date ", e)
                ""
            }
        }
    }

}
