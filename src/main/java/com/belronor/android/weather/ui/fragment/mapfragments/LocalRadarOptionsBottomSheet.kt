/*
 * Shows a bottom sheet that lists local radar sites and hands the chosen site back to the caller.
 * The caller's options are sorted into online and offline groups and flattened into RadarItem rows
 * for LocalRadarAdapter. A pick calls the caller's callback and then closes the sheet. The title
 * is built from two separately styled text runs, using fonts loaded from assets and sizes
 * converted from sp. Instances created by the system have no data and close themselves right away.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo
import com.wlex.android.weather.R

/**
 *@Description Bottom sheet dialog for displaying local radar options.
 *  It allows the user to select a local radar option from the list.
*/
class LocalRadarOptionsBottomSheet(
    private val selectedRadar: String,
    private val selectedRadarSiteId: String,
    private val options: List<LocalRadarSiteInfo>,
    private val onOptionSelected: (LocalRadarSiteInfo) -> Unit
) : BottomSheetDialogFragment() {

    /** For the system's recreation alone, which closes the sheet (see onCreate). */
    constructor() : this("", "", emptyList(), {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a process restore) through the no-argument
        // constructor, without its data: the sheet closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.local_radar_options_bottom_sheet, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog


        // The sheet container exists only once the dialog is shown, so the background and expanded
        // state are applied in the show listener rather than here.
        dialog.setOnShowListener {
            val bottomSheet =
                dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)

            bottomSheet?.background =
                resources.getDrawable(R.drawable.bottom_sheet_background, null)

            // Throws if the material container id is not found in the dialog.
            val behavior: BottomSheetBehavior<View?> = BottomSheetBehavior.from(bottomSheet!!)


            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = true

        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleTextView = view.findViewById<AppCompatTextView>(R.id.titleTextView)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        val spannable = SpannableStringBuilder()

        spannable.append("Local Radars ")
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps these spans from stretching over text appended later, so
        // "(Pick One)" does not inherit the first run's colour, font or size.
        spannable.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    titleTextView.context,
                    R.color.custom_pill_content_text_color
                )
            ), 0, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            TypefaceSpan(
                getFont(
                    titleTextView.context,
                    R.string.font_figtree_semi_bold
                )
            ), 0, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
            AbsoluteSizeSpan(
                spToPx(titleTextView.context, 18f)
            ), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The second run starts right after "Local Radars " (13 characters), so its spans cover
        // indices 13 to 23.
        val startSecondString: Int = spannable.length
        spannable.append("(Pick One)")
        spannable.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    titleTextView.context,
                    R.color.custom_pill_content_info_text_color
                )
            ), startSecondString,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            TypefaceSpan(
                getFont(
                    titleTextView.context,
                    R.string.font_figtree_regular
                )
            ), startSecondString,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
            AbsoluteSizeSpan(
                spToPx(titleTextView.context, 16f)
            ), startSecondString,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        titleTextView.setText(spannable)

        // Status is matched ignoring case; options whose status is neither online nor offline are
        // left out of the list.
        val onlineRadars = options.filter { it.status.equals("online", true) }
        val offlineRadars = options.filter { it.status.equals("offline", true) }


        val items = mutableListOf<RadarItem>()
        for (entry in onlineRadars) {
            items.add(RadarItem.OnlineRadar(entry))
        }
        // The divider and header appear only when both groups have entries. Example: 3 online and
        // 2 offline sites give 7 rows, in the order 3 online, divider, header, 2 offline.
        if (onlineRadars.isNotEmpty() && offlineRadars.isNotEmpty()) {
            items.add(RadarItem.Divider)
            items.add(RadarItem.OfflineHeader)
        }
        for (entry in offlineRadars) {
            items.add(RadarItem.OfflineRadar(entry))
        }

        // Initialize the recyclerview.
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Only online rows have click handling, so only an online site can reach this callback;
        // the sheet closes after the caller is told.
        recyclerView.adapter =
            LocalRadarAdapter(items, selectedRadar, selectedRadarSiteId) { selected ->
                onOptionSelected(selected)
                dismiss()
            }
    }

    /**
     * The string resource supplies the file's base name, so the font must be present as
     * assets/fonts/<name>.ttf.
     */
    private fun getFont(context: Context, font: Int): Typeface {
        return Typeface.createFromAsset(
            context.assets,
            "fonts/" + context.resources.getString(font) + ".ttf"
        )
    }

    /**
     * Multiplies by scaledDensity so that the user's font scale is applied, and truncates the
     * result. Example: 18sp at a scale of 2.625 gives 47.25, which becomes 47 px.
     */
    fun spToPx(context: Context, sp: Float): Int {
        val scale = context.resources.displayMetrics.scaledDensity
        return (sp * scale).toInt()
    }
}
