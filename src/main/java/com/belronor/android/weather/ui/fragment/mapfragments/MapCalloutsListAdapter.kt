/*
 * Turns a list of map SDK features into clickable callout rows for a RecyclerView. Each bind first
 * resets the row to a white background with matching dark text, then branches on the feature's
 * feature_type to fill the title and date. Alert rows also take their background from alert_color
 * and pick black or white text from its luminance. Every recognised branch posts an open-callout
 * analytics event, which the reported set limits to once per position. A row click passes its
 * adapter position to the onClick callback, and presentation supplies the time zone for alert
 * start times.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.weather.mapsdk.TWCMapSDKFeature
import com.wlex.android.weather.R
import com.belronor.android.framework.app.WSIApp
import com.belronor.android.framework.app.analytics.AnalyticEvent
import com.belronor.android.framework.app.utils.CalloutsHelper
import java.util.Date

/**
 * Every element of items must be a TWCMapSDKFeature, because onBindViewHolder casts it without a
 * check.
 */
class MapCalloutsListAdapter(
    private val items: List<*>,
    val presentation: CalloutPresentation,
    private val onClick: (position: Int) -> Unit
) :
    RecyclerView.Adapter<MapCalloutsListAdapter.ViewHolder>() {

    /** The positions whose open-callout event is posted: each row posts it once. */
    private val reported = mutableSetOf<Int>()

    /**
     * Inner, so the holder can reach onClick, presentation and the reported set of the enclosing
     * adapter.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemLayout: RelativeLayout = itemView.findViewById(R.id.alert_item_layout)
        private val title: AppCompatTextView = itemView.findViewById(R.id.title)
        private val date: AppCompatTextView = itemView.findViewById(R.id.date)
        private val arrowImage: AppCompatImageView = itemView.findViewById(R.id.imgArrow)

        init {
            itemView.setOnClickListener {
                // The position is the row's index in items, so the bottom sheet can use it
                // directly as the pager index.
                onClick(absoluteAdapterPosition)
            }
        }


        fun bind(item: TWCMapSDKFeature) {
            val properties = item.properties
            // The layout's colours, which only alert rows change; a recycled view may come from one.
            itemLayout.background = null
            // White has a luminance of 1.0, which is not below 0.5, so this gives black text and
            // the black arrow.
            adjustTextColorBasedOnBackground(title, date, arrowImage, Color.WHITE)
            // A missing feature_type becomes an empty string, and the row is left unbound. It
            // keeps the texts a recycled view last showed.
            val feature = properties["feature_type"] ?: ""
            if (feature.toString().isNotEmpty()) {
                // The feature value is typed Any, so this match holds only when it equals the
                // String "Alerts Layer".
                if (feature == "Alerts Layer") {
                    date.visibility = View.VISIBLE
                    val now = Date()
                    val effectiveDate = CalloutsHelper.getDateFromISO8601(properties, "effective_time_local")
                    // A start time still ahead of now, or exactly now, shows "starts" plus the
                    // time formatted in the presentation's zone. A missing or past start time
                    // shows the "active now" text.
                    val timeString = if (effectiveDate != null && !now.after(effectiveDate)) {
                        title.context.getString(R.string.geo_callout_ww_time_starts) + " " + CalloutsHelper.formatDate(
                            effectiveDate,
                            presentation.timeZone
                        )
                    } else {
                        title.context.getString(R.string.geo_callout_ww_time_active_now)
                    }
                    date.text = timeString
                    // Reads the first locale of the system configuration rather than the app
                    // context's configuration.
                    val resources: Resources = Resources.getSystem()
                    val configuration: Configuration = resources.configuration
                    val lang: String = configuration.locales.get(0).language
                    if (lang == "es" && properties.containsKey("event_description_es")) {
                        title.text = properties["event_description_es"].toString()
                    } else {
                        if (lang == "en" && properties.containsKey("event_description")) {
                            title.text = properties["event_description"].toString()
                        } else {
                            // Builds a string resource name with "-" and "+" turned into "_",
                            // which resource names cannot hold. For example, phenomena "AB-C" with
                            // significance "W" gives "alert_title_AB_C_W".
                            val titleStringKey = (("alert_title_" +
                                    properties["phenomena"].toString().replace("-", "_").replace("+", "_")) + "_"
                                    ) + properties["significance"]
                            val identifier = title.context.resources.getIdentifier(
                                titleStringKey, "string",
                                title.context.packageName
                            )
                            // getIdentifier returns 0 when no string resource has that name.
                            if (identifier > 0) {
                                title.text = title.context.getString(identifier)
                            } else {
                                // If event_description is also absent, Kotlin's toString on null
                                // makes the title the text "null".
                                title.text = properties["event_description"].toString()
                            }
                        }
                    }
                    val calloutColorString: String = properties["alert_color"].toString()
                    // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                    // IllegalArgumentException on a value it cannot parse.
                    val color: Int = Color.parseColor(calloutColorString)
                    // Only alert rows set the text colour, arrow and background.
                    adjustTextColorBasedOnBackground(title, date, arrowImage, color)
                    itemLayout.setBackgroundColor(color)
                    // The position keys the reported set, so a rebind of the same position posts
                    // nothing.
                    callAnalyticEvent(title.context, "nws_alert", bindingAdapterPosition)
                } else if (feature == "Earthquakes") {
                    title.text = title.context.getString(R.string.geo_callout_earthquake_title2)
                    date.visibility = View.GONE
                    callAnalyticEvent(title.context, "earthquake", bindingAdapterPosition)
                } else if (feature == "StormCells") {
                    val stormData: CalloutsHelper.Companion.FeatureInfo =
                        CalloutsHelper.getStormCellIconAndNameFromType(properties["storm_type"])
                    title.text = title.context.getString(stormData.typeRes)

                    date.visibility = View.GONE
                    callAnalyticEvent(title.context, "storm_track", bindingAdapterPosition)
                } else if (feature == "TropicalTracks") {
                    val typeText: String =
                        CalloutsHelper.getTropicalType(
                            title.context,
                            properties["track_point_type"].toString(),
                            properties["track_point_sub_type"].toString(),
                            properties["storm_id"].toString()
                        )
                    // A missing track_name yields an empty string, which leaves a trailing space
                    // after the type text.
                    val trackName: String = CalloutsHelper.getString(properties, "track_name", "")
                    title.text = "$typeText $trackName"
                    date.visibility = View.GONE
                    callAnalyticEvent(title.context, "tropical_track", bindingAdapterPosition)
                }
            }

        }
    }

    /**
     * Uses one threshold: a luminance below 0.5 counts as dark and gets white text and a white
     * arrow, otherwise the row gets black text and a black arrow. All three views are always set,
     * so a recycled row never keeps colours from an earlier bind.
     */
    private fun adjustTextColorBasedOnBackground(
        title: AppCompatTextView,
        date: AppCompatTextView,
        arrowImage: AppCompatImageView,
        backgroundColor: Int
    ) {
        val isDarkBackground: Boolean = ColorUtils.calculateLuminance(backgroundColor) < 0.5
        val textColor: Int = if (isDarkBackground) Color.WHITE else Color.BLACK // Use white or black text
        val imageRes: Int = if (isDarkBackground) R.drawable.white_arrow_right else R.drawable.black_arrow_right
        title.setTextColor(textColor)
        date.setTextColor(textColor)
        arrowImage.setImageResource(imageRes)
    }

    /**
     * The reported set is never cleared, so it lasts as long as this adapter instance and counts
     * positions rather than features.
     */
    private fun callAnalyticEvent(context: Context, type: String, position: Int) {
        // Fires the first time a row is bound, not on rebinds while scrolling.
        if (reported.add(position)) WSIApp.from(context).analyticsProvider.onEvent(AnalyticEvent.OVERLAY_OPEN_CALLOUT, type)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false lets the RecyclerView attach the row itself while the parent still
        // supplies the layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.bottom_sheet_alerts_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Throws ClassCastException if the item at this position is not a TWCMapSDKFeature.
        holder.bind(items[position] as TWCMapSDKFeature)
    }
}
