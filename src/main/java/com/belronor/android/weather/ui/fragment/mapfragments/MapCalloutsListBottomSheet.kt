/*
 * A bottom sheet dialog that shows map callouts. It starts as a list when there are several and
 * goes straight to a pager when there is exactly one. onCreateView inflates the views and runs
 * setupRecyclerView, which either opens the pager at once or installs MapCalloutsListAdapter,
 * whose row clicks call showPager with the tapped index. showPager hides the list and shows a
 * ViewPager2 over the same data with a circle indicator. It also sizes the sheet to 60% of the
 * screen, directly when the sheet view already exists, or later through the shouldAdjustHeight
 * flag read in the dialog's show listener.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.R
import com.weather.mapsdk.TWCMapSDKFeature
import com.belronor.android.framework.app.WSIApp
import com.belronor.android.framework.app.analytics.AnalyticEvent
import com.belronor.android.framework.app.ui.widget.CirclePageIndicator
import java.util.TimeZone

/**
 * Shows a list of callouts, or goes straight to the pager when there is exactly one. The list is
 * passed in the constructor, so it is not restored if the fragment is recreated by the system: such
 * a sheet closes.
 */
class MapCalloutsListBottomSheet(private val dataList: List<*>, private val presentation: CalloutPresentation) :
    BottomSheetDialogFragment() {

    /** For the system's recreation alone, which closes the sheet (see onCreate). */
    constructor() : this(emptyList<Any>(), CalloutPresentation(TimeZone.getDefault(), null, null, CalloutPresentation.Units(false)))

    /**
     * Null until the dialog's show listener finds Material's sheet container, so
     * adjustBottomSheetHeight does nothing before then.
     */
    private var bottomSheet: View? = null
    /**
     * showPager can run from onCreateView before the dialog is shown. This flag lets the show
     * listener apply the height that could not be set then.
     */
    private var shouldAdjustHeight = false
    private lateinit var bottomSheetRoot: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerLayout: View
    private lateinit var pagerLayout: View
    private lateinit var viewPager: ViewPager2
    private lateinit var circleIndicator: CirclePageIndicator
    private lateinit var btnClose: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a process restore) through the no-argument
        // constructor, without its data: the sheet closes.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * The sheet's background, drag setting and optional height are applied in the show listener,
     * because the container view is only found once the dialog is showing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            // This R is Material's imported R, whose design_bottom_sheet id names the dialog's
            // sheet container.
            bottomSheet = dialog.findViewById(R.id.design_bottom_sheet)
            bottomSheet?.background =
                resources.getDrawable(com.wlex.android.weather.R.drawable.bottom_sheet_background, null)
            BottomSheetBehavior.from(bottomSheet!!).apply {
                // With dragging off, the sheet cannot be swiped down, and btnClose closes it.
                isDraggable = false
            }
            if (shouldAdjustHeight) {
                adjustBottomSheetHeight()
            }

        }

        return dialog
    }

    /**
     * Uses the system display height. For example, heightPixels of 2000 gives a height of 1200.
     */
    private fun adjustBottomSheetHeight() {
        bottomSheet?.apply {
            val displayMetrics = Resources.getSystem().displayMetrics
            val screenHeight = displayMetrics.heightPixels
            val customHeight = (screenHeight * 0.6).toInt()
            val layoutParams = layoutParams
            layoutParams.height = customHeight
            this.layoutParams = layoutParams
        }

    }




    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // App resources need the full package name here because the plain R import refers to
        // Material's resources.
        val view = inflater.inflate(com.wlex.android.weather.R.layout.bottom_sheet_alerts_list, container, false)
        bottomSheetRoot = view.findViewById(com.wlex.android.weather.R.id.rootLayout)
        recyclerView = view.findViewById(com.wlex.android.weather.R.id.recyclerViewList)
        viewPager = view.findViewById(com.wlex.android.weather.R.id.viewPager)
        recyclerLayout = view.findViewById(com.wlex.android.weather.R.id.layout_recyclerViewList)
        pagerLayout = view.findViewById(com.wlex.android.weather.R.id.pager_view)
        circleIndicator = view.findViewById(com.wlex.android.weather.R.id.circleIndicator)
        btnClose = view.findViewById(com.wlex.android.weather.R.id.btnClose)
        setupRecyclerView()
        setupEvents()
        return view
    }

    private fun setupEvents() {
        btnClose.setOnClickListener {
            dismiss()
        }
    }

    private fun setupRecyclerView() {
        // With one item no list adapter is ever bound, so the analytics event the adapter would
        // post is sent here instead.
        if (dataList.size == 1) {
            callAnalyticEvent(recyclerView.context, dataList[0] as TWCMapSDKFeature)
            showPager(0)

        } else {
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            // Positions index dataList, which is also what the pager shows, so a row's position is
            // its page index.
            val adapter = MapCalloutsListAdapter(dataList, presentation) { position ->
                showPager(position)
            }
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(DividerItemDecoration())
        }
    }

    /**
     * Uses the same feature_type to event-name mapping as the adapter. Any other or missing type
     * posts nothing.
     */
    private fun callAnalyticEvent(context: Context, item: TWCMapSDKFeature) {
        val features = item.properties
        val feature = features["feature_type"]?: ""
        if (feature.toString().isNotEmpty()) {
            if (feature == "Alerts Layer") {
                postEvent(context, "nws_alert")
            } else if (feature == "Earthquakes") {
                postEvent(context, "earthquake")
            } else if (feature == "StormCells") {
                postEvent(context, "storm_track")
            } else if (feature == "TropicalTracks") {
                postEvent(context, "tropical_track")
            }
        }
    }

    private fun postEvent(context: Context, type: String) {
        WSIApp.from(context).analyticsProvider.onEvent(
            AnalyticEvent.OVERLAY_OPEN_CALLOUT, type
        )
    }

    private fun showPager(selectedIndex: Int) {
        // Set on every path so that the show listener applies the height if the sheet view does
        // not exist yet.
        shouldAdjustHeight = true
        recyclerLayout.visibility = View.GONE
        // More than one item means the list was visible and the dialog is already showing, so the
        // height can be applied now. With a single item, the show listener applies it instead.
        if (dataList.size > 1) {
            adjustBottomSheetHeight()
        }
        pagerLayout.visibility = View.VISIBLE
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager.adapter = MapCalloutsViewPagerAdapter(dataList, presentation)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                circleIndicator.setCurrentItem(position)
            }
        })
        // Queued on the pager's message queue instead of run at once, so the jump happens after
        // the adapter just set has been attached.
        viewPager.post {
            viewPager.setCurrentItem(selectedIndex, false)
        }
        circleIndicator.setViewPager(viewPager)
        // Set at once because onPageSelected will only report the selected page after the deferred
        // jump runs.
        circleIndicator.setCurrentItem(selectedIndex)
        circleIndicator.setStrokeWidth(0f)
        circleIndicator.pageColor = ContextCompat.getColor(
            requireContext(),
            com.wlex.android.weather.R.color.circular_page_indicator_alerts_unselected
        )
        circleIndicator.fillColor = ContextCompat.getColor(
            requireContext(),
            com.wlex.android.weather.R.color.circular_page_indicator_alerts_selected
        )
    }

    companion object {

    }

}
