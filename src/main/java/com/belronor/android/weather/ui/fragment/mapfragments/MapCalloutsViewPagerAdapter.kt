/*
 * Turns a list of map features into RecyclerView items, one per feature, with a layout chosen from
 * each feature's feature_type property. getItemViewType maps that string to 0 to 3, or -1 when
 * unknown; onCreateViewHolder inflates the matching layout; onBindViewHolder then dispatches by
 * holder class to that holder's bind, which copies values from the feature's properties map into
 * its views. All holders read the shared presentation object for time zone, units, and the current
 * city and position. Every item must be a TWCMapSDKFeature, since each position is cast without a
 * check; alert items also fetch detail text in a coroutine after binding.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.weather.mapsdk.TWCMapSDKAlertFeature
import com.weather.mapsdk.TWCMapSDKFeature
import com.weather.mapsdk.utils.DistanceUnit
import com.weather.mapsdk.utils.NavUtils
import com.wlex.android.weather.R
import com.belronor.android.framework.app.utils.CalloutsHelper
import com.belronor.android.framework.app.utils.ReaderUtils
import com.belronor.customfonts.CustomFontTextView
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * items is an untyped list, so the casts at each use carry the type rule; presentation is read by
 * every inner holder.
 */
class MapCalloutsViewPagerAdapter(
    private val items: List<*>, val presentation: CalloutPresentation
) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * A missing feature_type falls back to the empty string and, like any unlisted value, yields
     * -1. For example, "StormCells" gives 2 and so the storm cell layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when ((items[position] as TWCMapSDKFeature).properties["feature_type"] ?: "") {
            "Alerts Layer" -> 0
            "Earthquakes" -> 1
            "StormCells" -> 2
            "TropicalTracks" -> 3
            else -> -1
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches item views itself. The else branch
     * reuses the earthquake layout, so view type -1 still gets a holder and is bound as earthquake
     * data.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> AlertViewHolder(inflater.inflate(R.layout.map_callouts_alert_item_type, parent, false))

            1 -> EarthquakeViewHolder(inflater.inflate(R.layout.map_callouts_earthquake_item_type, parent, false))

            2 -> StormCellsViewHolder(inflater.inflate(R.layout.map_callouts_storm_cell_item_type, parent, false))

            3 -> TropicalTracksViewHolder(inflater.inflate(R.layout.map_callouts_tropical_tracks_item_type, parent, false))

            else -> EarthquakeViewHolder(inflater.inflate(R.layout.map_callouts_earthquake_item_type, parent, false))
        }
    }

    /**
     * Dispatch goes by holder class, not by view type, which is how the -1 case ends up in
     * EarthquakeViewHolder.bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val geoJsonObject = (items[position] as TWCMapSDKFeature)
        when (holder) {
            is AlertViewHolder -> holder.bind(geoJsonObject)
            is EarthquakeViewHolder -> holder.bind(geoJsonObject)
            is StormCellsViewHolder -> holder.bind(geoJsonObject)
            is TropicalTracksViewHolder -> holder.bind(geoJsonObject)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Picks white or black text for the alert header from the relative luminance that
     * ColorUtils.calculateLuminance returns, 0 for black up to 1 for white. Example: #FF0000 has
     * luminance about 0.2126, below 0.5, so text turns white; #FFFF00 is about 0.93, so text turns
     * black. Exactly 0.5 counts as bright.
     */
    private fun adjustTextColorBasedOnBackground(
        title: TextView,
        date: TextView,
        endDate: TextView,
        alertColor: Int
    ) {
        val brightness = ColorUtils.calculateLuminance(alertColor)
        if (brightness < 0.5) {
            title.setTextColor(Color.WHITE)
            date.setTextColor(Color.WHITE)
            endDate.setTextColor(Color.WHITE)
        } else {
            title.setTextColor(Color.BLACK)
            date.setTextColor(Color.BLACK)
            endDate.setTextColor(Color.BLACK)
        }
    }

    /**
     * Holder for alert features. detailJob holds the one detail lookup this holder started, so the
     * next bind can cancel it before launching its own.
     */
    inner class AlertViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.title)
        private val date: TextView = view.findViewById(R.id.date)
        val endDate: TextView = view.findViewById(R.id.endDate)
        val description: TextView = view.findViewById(R.id.description)
        private val titleLayout: LinearLayoutCompat = view.findViewById(R.id.titleLayout)
        private var detailJob: Job? = null

        fun bind(feature: TWCMapSDKFeature) {
            val properties = feature.properties

            // The language comes from the system configuration, not from the view's context.
            // Spanish text is used only when the Spanish field exists, English likewise; every
            // other case falls through to a string resource lookup.
            val language = Resources.getSystem().configuration.locales[0].language
            if (language == "es" && properties.containsKey("event_description_es"))
                title.text = properties["event_description_es"].toString()
            else if (language == "en" && properties.containsKey("event_description"))
                title.text = properties["event_description"].toString()
            else {
                // Builds a resource name from phenomena and significance, with both '-' and '+'
                // turned into '_' so the name can be a resource identifier. For example, phenomena
                // "TO" and significance "W" look up alert_title_TO_W. getIdentifier returns 0 when
                // no such string exists.
                val id: Int = title.context.getResources().getIdentifier(
                    "alert_title_" + properties["phenomena"].toString().replace("-", "_")
                        .replace("+", "_") + "_" + properties["significance"],
                    "string",
                    title.context.packageName
                )
                // With no matching resource, the English event_description is shown instead.
                if (id > 0) title.text = title.getContext().getString(id)
                else title.text = properties["event_description"].toString()
            }

            var dateString: String
            val now = Date()
            val effectiveDate = CalloutsHelper.getDateFromISO8601(properties, "effective_time_local")
            // An effective time still in the future, or exactly now, shows the "starts" text plus
            // the time in the presentation's time zone. A missing or unreadable effective time, or
            // one already passed, shows the active-now text.
            if (effectiveDate != null && !now.after(effectiveDate)) {
                dateString =
                    title.context.getString(R.string.geo_callout_ww_time_starts) + " " + CalloutsHelper.formatDate(
                        effectiveDate,
                        presentation.timeZone
                    )
            } else
                dateString = title.context.getString(R.string.geo_callout_ww_time_active_now)
            date.text = dateString

            // alert_color must be a string Color.parseColor accepts, such as "#RRGGBB" or
            // "#AARRGGBB"; any other value makes parseColor throw IllegalArgumentException.
            val colorHex = properties["alert_color"].toString()
            val resolvedColor = Color.parseColor(colorHex)

            adjustTextColorBasedOnBackground(title, date, endDate, resolvedColor)

            titleLayout.setBackgroundColor(resolvedColor)

            // A holder recycled to another alert cancels the earlier alert's detail lookup, so that
            // its end date and description do not land in this one.
            detailJob?.cancel()
            // Runs on Dispatchers.Main, so the view writes inside happen on the UI thread. The
            // scope is a fresh one, bound to no lifecycle; only the cancel above stops it.
            detailJob = CoroutineScope(Dispatchers.Main).launch {
                // Assumes every feature bound to this holder is an alert feature; any other class
                // throws ClassCastException inside the coroutine.
                val alertFeature = feature as TWCMapSDKAlertFeature
                val json = alertFeature.getAlertDetail()
                var details = ""
                // An empty detail string skips all parsing and leaves details empty.
                if (json.isNotEmpty()) {
                    val jsonParams = JSONObject(json)
                    // JSONObject.get throws JSONException when end_time_local is absent; an
                    // explicit JSON null hides the end date row.
                    val endDateObj = jsonParams["end_time_local"]
                    if (endDateObj == JSONObject.NULL)
                        endDate.visibility = View.GONE
                    else {
                        // A value that getDateFromISO8601 cannot turn into a date also hides the
                        // row, so the row shows only with a readable end time.
                        val endDateTime = CalloutsHelper.getDateFromISO8601(endDateObj)
                        if (endDateTime != null) {
                            endDate.visibility = View.VISIBLE
                            var endDateString =
                                endDate.context.getString(R.string.geo_callout_ww_time_ends) + " " + CalloutsHelper.formatDate(
                                    endDateTime,
                                    presentation.timeZone
                                )
                            this@AlertViewHolder.endDate.setText(endDateString)
                        } else this@AlertViewHolder.endDate.visibility = View.GONE
                    }

                    // details is expected to hold a JSON array of per-language objects, which is
                    // parsed again from its string form below.
                    val description = jsonParams["details"].toString()
                    if (description.isNotEmpty()) {
                        val descriptions = JSONArray(description)

                        // Takes the entry for the current language first. When that returns null,
                        // it falls back to the first entry whose description_language_code
                        // contains "en", so codes like "en-US" also match. With no English entry,
                        // desc stays null and details stays empty.
                        var desc = CalloutsHelper.textForCurrentLanguage(descriptions)

                        if (desc == null) {
                            val list = mutableListOf<JSONObject>()
                            for (index in 0 until descriptions.length()) {
                                list.add(descriptions.getJSONObject(index))
                            }

                            val filteredList = list.filter {
                                it.optString("description_language_code").contains("en")
                            }
                            desc = filteredList.firstOrNull()
                        }

                        details = desc?.optString("description", "") ?: ""
                    }
                }
                // The description is written on every finished lookup, even with empty details, so
                // text from an earlier alert is replaced.
                this@AlertViewHolder.description.text =
                    CalloutsHelper.colorize(
                        this@AlertViewHolder.description.context,
                        details
                    )
            }
        }
    }

    /**
     * Holder for earthquakes, and also for any feature type the adapter does not recognize.
     */
    inner class EarthquakeViewHolder(view: View) : ViewHolder(view) {

        private val region: CustomFontTextView = view.findViewById(R.id.map_callout_region)
        private val mag: CustomFontTextView = view.findViewById(R.id.map_callout_magnitude)
        private val calloutsTime: CustomFontTextView = view.findViewById(R.id.map_callout_time)

        fun bind(quakeFeature: TWCMapSDKFeature) {
            // Double quotes are stripped from place. The content description passes the same text
            // through the ReaderUtils helpers.
            val shortPlace = quakeFeature.properties["place"].toString().replace("\"", "")

            region.text = shortPlace
            region.contentDescription =
                ReaderUtils.fixCardinalDir(ReaderUtils.fixUnits(shortPlace))
            mag.text = quakeFeature.properties["magnitude"].toString()

            // valid_time is read as epoch milliseconds. When it is absent or unreadable, the
            // current time is used, so there is always a date to format.
            val validTime = CalloutsHelper.getDateFromMilli(quakeFeature.properties, "valid_time")
            val dateToUse = validTime ?: Date()
            calloutsTime.text = CalloutsHelper.timeAgo(
                calloutsTime.context, "EEE h:mm a zz", dateToUse, presentation.timeZone
            )
        }
    }

    /**
     * Holder for storm cells. Every view is written on each bind, so no value from a previously
     * bound cell survives recycling.
     */
    inner class StormCellsViewHolder(view: View) : ViewHolder(view) {

        private val icon: AppCompatImageView = view.findViewById(R.id.map_callout_stormcell_icon)
        private val type: CustomFontTextView = view.findViewById(R.id.map_callout_stormcell_type)
        private val stormId: CustomFontTextView = view.findViewById(R.id.map_callout_storm_id)
        private val overall: CustomFontTextView = view.findViewById(R.id.map_callout_overall)
        private val timpact: CustomFontTextView = view.findViewById(R.id.map_callout_timpact)
        private val himpact: CustomFontTextView = view.findViewById(R.id.map_callout_himpact)
        private val wimpact: CustomFontTextView = view.findViewById(R.id.map_callout_wimpact)
        private val fimpact: CustomFontTextView = view.findViewById(R.id.map_callout_fimpact)
        private val phail: CustomFontTextView = view.findViewById(R.id.map_callout_phail)
        private val timeAgo: CustomFontTextView = view.findViewById(R.id.map_callout_time)
        private val movement: CustomFontTextView = view.findViewById(R.id.map_callout_movement)
        private val mhail: CustomFontTextView = view.findViewById(R.id.map_callout_mhail)
        private val prateView: CustomFontTextView = view.findViewById(R.id.map_callout_prate)

        fun bind(stormFeature: TWCMapSDKFeature) {
            this.let {
                val props = stormFeature.properties
                // Motion reads like "NE 25 mph": direction, speed and unit joined by spaces. The
                // spoken version goes through fixWindDir and then spells out "mph"; other units
                // are left as they are.
                val strMotion = props["storm_dir"].toString() + " " +  //storm_dir
                        props["storm_speed"].toString() + " " +  //storm_speed
                        props["storm_speed_unit"].toString() //storm_speed_unit
                val fixedWindDir = ReaderUtils.fixWindDir(strMotion)
                val strMotionDescription =
                    fixedWindDir.replace("mph", "miles per hour")

                movement.text = strMotion
                movement.contentDescription = strMotionDescription

                val validTime = CalloutsHelper.getDateFromMilli(stormFeature.properties, "valid_time")
                val dateToUse = validTime ?: Date()
                timeAgo.text = CalloutsHelper.timeAgo(
                    timeAgo.context, "EEE h:mm a zz", dateToUse, presentation.timeZone
                )

                stormId.text = props["storm_id"].toString()

                // Each *_potential value must be an integer string, because toInt throws
                // NumberFormatException otherwise. getImpactValue turns it into the displayed
                // text, and each of the five views takes its text and background from a matching
                // pair of properties.
                fimpact.text = CalloutsHelper.getImpactValue(props["flood_potential"].toString().toInt(), fimpact.context)
                wimpact.text = CalloutsHelper.getImpactValue(props["wind_potential"].toString().toInt(), wimpact.context)
                himpact.text = CalloutsHelper.getImpactValue(props["hail_potential"].toString().toInt(), himpact.context)
                timpact.text = CalloutsHelper.getImpactValue(props["tornado_potential"].toString().toInt(), timpact.context)
                overall.text = CalloutsHelper.getImpactValue(props["overall_potential"].toString().toInt(), overall.context)

                // toColorInt wraps Color.parseColor, so each *_potential_color needs a form such
                // as "#RRGGBB".
                fimpact.setBackgroundColor(props["flood_potential_color"].toString().toColorInt())
                wimpact.setBackgroundColor(props["wind_potential_color"].toString().toColorInt())
                himpact.setBackgroundColor(props["hail_potential_color"].toString().toColorInt())
                timpact.setBackgroundColor(props["tornado_potential_color"].toString().toColorInt())
                overall.setBackgroundColor(props["overall_potential_color"].toString().toColorInt())

                val prateStr = props["precip_rate"].toString() + " " +
                        props["precip_rate_unit"].toString()

                prateView.text = prateStr
                prateView.contentDescription = prateStr

                val maxHailStr = props["max_hail_size"].toString() + " " + //max_hail_size
                        props["max_hail_size_units"].toString() //max_hail_size_units
                mhail.text = maxHailStr
                mhail.contentDescription = maxHailStr
                // hail_probability is inserted as is, so a value of 40 reads "40 %".
                phail.text = "${props["hail_probability"]} %"
                // The helper returns both the icon and the name resource, so the icon and type
                // text always match one storm type.
                val iconAndNameRes = CalloutsHelper.getStormCellIconAndNameFromType(props["storm_type"])
                icon.setImageResource(iconAndNameRes.iconRes)
                type.text = type.context.getString(iconAndNameRes.typeRes)
            }
        }
    }

    /**
     * Holder for tropical track points, showing type, icon, motion, time, winds and the distance
     * to the current city.
     */
    inner class TropicalTracksViewHolder(view: View) : ViewHolder(view) {

        private val iconView: AppCompatImageView = view.findViewById(R.id.map_callout_tropical_icon)
        private val typeView: CustomFontTextView = view.findViewById(R.id.map_callout_tropical_type)
        private val directionView: CustomFontTextView =
            view.findViewById(R.id.map_callout_direction)
        private val dateView: CustomFontTextView = view.findViewById(R.id.map_callout_date)
        private val maxWindView: CustomFontTextView = view.findViewById(R.id.map_callout_mwind)
        private val gustView: CustomFontTextView = view.findViewById(R.id.map_callout_gust)
        private val distCityView: CustomFontTextView = view.findViewById(R.id.map_callout_distCity)

        fun bind(tropicalTracksFeature: TWCMapSDKFeature) {
            val props = tropicalTracksFeature.properties
            // type text
            val type = CalloutsHelper.getTropicalType(
                typeView.context,
                props["track_point_type"].toString(),
                props["track_point_sub_type"].toString(),
                props["storm_id"].toString()
            )
            // Type and track name are joined with a space, so an empty track_name leaves a
            // trailing space.
            val trackName = CalloutsHelper.getString(props, "track_name", "")
            typeView.text = "$type $trackName"

            // select icon
            val isObservedType = props["track_point"] as String == "observed"
            // track_point is cast to String, so it must be present. getTropicalIconIdx returns -1
            // when type and sub type have no icon, and the icon view is then left unchanged.
            // Otherwise the same index picks from the past icons when track_point is "observed"
            // and from the future icons for any other value.
            val iconIdx = CalloutsHelper.getTropicalIconIdx(
                props["track_point_type"].toString(), props["track_point_sub_type"].toString()
            )
            if (iconIdx != -1) {
                val iconRes: Int
                iconRes = if (isObservedType) CalloutsHelper.TROPICAL_PAST_ICONS[iconIdx]
                else CalloutsHelper.TROPICAL_FUTURE_ICONS[iconIdx]

                iconView.setImageResource(iconRes)
            }

            // Calculate and set direction
            directionView.text = String.format(
                "%s %s",
                props["track_point_dir_cardinal"],
                "${props["track_point_speed"]} ${props["track_point_speed_units"]}"
            )

            // Calculate and set date/time
            val pointDateTime =
                CalloutsHelper.getDateFromISO8601(props, "track_point_datetime")
            // Date and time are formatted separately in the presentation's time zone and joined as
            // "MMM d, h:mm a z".
            val dateString =
                CalloutsHelper.formatDate("MMM d", pointDateTime, presentation.timeZone)
            val timeString =
                CalloutsHelper.formatDate("h:mm a z", pointDateTime, presentation.timeZone)
            dateView.text = "$dateString, $timeString"

            // Populate max wind and wind gust
            maxWindView.text = "${props["track_point_max_wind"]} ${props["track_point_max_wind_units"]}"

            // Gust is shown like max wind, as value then unit, such as "75 mph".
            gustView.text = "${props["track_point_wind_gust"]} ${props["track_point_wind_gust_units"]}"

            // Distance is shown only when both a city name and a position are known. Otherwise the
            // view becomes INVISIBLE, which keeps its space in the layout.
            if (!TextUtils.isEmpty(presentation.currentCity) && presentation.currentPos != null) {
                // Calculate point geo data
                val pointGeoCoordinates =
                    props["track_point_location"].toString().removeSurrounding("{", "}")
                          .split(",").associate {
                        // track_point_location's string form is expected to look like
                        // "{latitude=25.1, longitude=-80.2}". The braces are removed, the text is
                        // split on commas, and each "key=value" is split on '=' and trimmed. A
                        // piece without '=' throws on destructuring.
                        val (left, right) = it.split("=")
                        left.trim() to right.trim()
                    }

                // Both the latitude and longitude keys must be present, since !! throws otherwise.
                // The distance is computed in kilometres first.
                val distKm = NavUtils.kilometersBetweenLatLng(
                    pointGeoCoordinates["latitude"]?.toDouble()!!,
                    pointGeoCoordinates["longitude"]?.toDouble()!!,
                    presentation.currentPos.latitude,
                    presentation.currentPos.longitude
                )
                val distanceStr: String
                // units.mph selects miles. For example, 160.9 km converts to about 99.98 mi and
                // rounds to " 100 mi". The leading space in each format separates the distance
                // from the city name.
                if (presentation.units.mph) {
                    val distMi = DistanceUnit.KILOMETER.toMiles(distKm)
                    distanceStr = String.format(" %d mi", distMi.roundToInt())
                } else distanceStr = String.format(" %d km", distKm.roundToInt())

                // Gives text such as " Miami 100 mi": a leading space, then the city, then the
                // distance.
                distCityView.text = " ${presentation.currentCity}$distanceStr"
            } else distCityView.visibility = View.INVISIBLE
        }
    }
}
