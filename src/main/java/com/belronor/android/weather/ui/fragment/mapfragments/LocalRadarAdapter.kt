/*
 * Shows a list of local radar sites in which only online sites can be picked, and reports the pick
 * to a callback. The caller passes in a flat list of RadarItem rows, and each row type gets its
 * own view holder. Online and offline rows use the same layout, but offline rows hide the radio
 * button. selectedPosition is shared by binding, the click listeners and
 * OnlineRadarViewHolder.bind. It decides which radio button is checked, and it is changed only
 * inside onBindViewHolder.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.weather.mapsdk.models.radar.LocalRadarSiteInfo
import com.wlex.android.weather.R

/**
 *@Description RecyclerView adapter for rendering local radars list.
*/
class LocalRadarAdapter(
    private val items: List<RadarItem>,
    private val selectedRadar: String,
    private val selectedRadarSiteId: String,
    private val onOptionSelected: (LocalRadarSiteInfo) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the checked online row, or -1 while no row is selected yet.
     */
    private var selectedPosition = -1

    class OfflineHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class DividerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Reuses the online row layout, so the radio button has to be hidden at every bind to make the
     * row display-only.
     */
    inner class OfflineRadarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: AppCompatTextView = itemView.findViewById(R.id.textView)

        fun bind(info: LocalRadarSiteInfo) {
            textView.text = info.name
            itemView.findViewById<RadioButton>(R.id.radioButton).visibility = View.GONE
        }
    }

    inner class OnlineRadarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.textView)
         val radioButton: RadioButton = itemView.findViewById(R.id.radioButton)

        fun bind(info: LocalRadarSiteInfo) {
            textView.text = info.name
            // adapterPosition is read at bind time, so a row bound before selectedPosition is set
            // shows as unchecked until it is rebound.
            radioButton.isChecked = adapterPosition == selectedPosition
        }
    }

    /**
     * The when covers each RadarItem variant without an else, so a new variant needs a branch here
     * and a matching view type constant.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is RadarItem.OnlineRadar -> VIEW_TYPE_ONLINE
            is RadarItem.OfflineRadar -> VIEW_TYPE_OFFLINE
            is RadarItem.Divider -> VIEW_TYPE_DIVIDER
            is RadarItem.OfflineHeader -> VIEW_TYPE_OFFLINE_HEADER
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * viewType values come only from getItemViewType, so the else branch is reached only if the
     * two methods stop agreeing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_ONLINE -> OnlineRadarViewHolder(
                inflater.inflate(
                    R.layout.local_radar_list_item,
                    parent,
                    false
                )
            )
            VIEW_TYPE_OFFLINE -> OfflineRadarViewHolder(
                inflater.inflate(
                    R.layout.local_radar_list_item,
                    parent,
                    false
                )
            )
            VIEW_TYPE_DIVIDER -> DividerViewHolder(
                inflater.inflate(
                    R.layout.divider_layout,
                    parent,
                    false
                )
            )
            VIEW_TYPE_OFFLINE_HEADER -> OfflineHeaderViewHolder(
                inflater.inflate(
                    R.layout.offline_header_layout,
                    parent,
                    false
                )
            )
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is RadarItem.OnlineRadar -> {
                holder as OnlineRadarViewHolder
                holder.bind(item.info)
                // Selection is learned lazily while binding, so the matching row must have been
                // bound before selectedPosition points at it; once a row is picked it stays.
                if (selectedPosition == -1 && item.info.siteId == selectedRadarSiteId) {
                    selectedPosition = position
                    holder.radioButton.isChecked = true
                }
                // Example: with row 2 checked, a tap on row 0 sets selectedPosition to 0 and
                // rebinds rows 2 and 0, which unchecks one and checks the other, then fires the
                // callback. A second tap on row 0 does nothing.
                holder.radioButton.setOnClickListener {
                    val previousPosition = selectedPosition
                    if (previousPosition != position) {
                        selectedPosition = position
                        notifyItemChanged(previousPosition)
                        notifyItemChanged(selectedPosition)
                        onOptionSelected(item.info)
                    }
                }
                // Sends taps anywhere on the row through the radio button's listener, so the whole
                // row acts as one selection target.
                holder.itemView.setOnClickListener {
                    holder.radioButton.performClick()
                }
            }

            is RadarItem.OfflineRadar -> (holder as OfflineRadarViewHolder).bind(item.info)
            is RadarItem.Divider -> {

            }

            is RadarItem.OfflineHeader -> {

            }
        }
    }

    /**
     * View type ids; they must stay distinct, because onCreateViewHolder picks the holder class
     * from them alone.
     */
    companion object {
        private const val VIEW_TYPE_ONLINE = 0
        private const val VIEW_TYPE_OFFLINE = 1
        private const val VIEW_TYPE_DIVIDER = 2
        private const val VIEW_TYPE_OFFLINE_HEADER = 3
    }


}
