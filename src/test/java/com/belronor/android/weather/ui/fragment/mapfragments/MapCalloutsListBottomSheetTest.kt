package com.belronor.android.weather.ui.fragment.mapfragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belronor.android.ThemedActivity
import com.belronor.android.framework.app.analytics.AnalyticsProvider
import com.belronor.android.framework.app.ui.widget.CirclePageIndicator
import com.wlex.android.weather.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * Native graphics make drawing into a bitmap give real pixels for the page dots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapCalloutsListBottomSheetTest {
    private val activity = ThemedActivity.start()

    /**
     * The features are of different types, hence Any.
     */
    private fun show(vararg features: Any): View {
        val sheet = MapCalloutsListBottomSheet(features.toList(), Callouts.presentation)
        sheet.show(activity.supportFragmentManager, "callouts")
        ShadowLooper.idleMainLooper()
        return sheet.requireView()
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility

    /**
     * Analytics events are read back from the log under the provider's tag.
     */
    private fun events() = ShadowLog.getLogsForTag(AnalyticsProvider.TAG).map { it.msg }

    /** The colours of three page dots, drawn on a 100 x 20 px indicator. */
    private fun CirclePageIndicator.dots(): List<Int> {
        layout(0, 0, 100, 20)
        val bitmap = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        // The three dots sit 12 px apart around the centre: 50 - 12 = 38, 50, and 50 + 12 = 62,
        // all at mid-height y = 10.
        return listOf(38, 50, 62).map { bitmap.getPixel(it, 10) }
    }

    @Test
    fun oneFeatureShowsItsCardAtOnceAndPostsItsEvent() {
        // A single feature skips the list and opens its card directly.
        val view = show(Callouts.quake())

        assertEquals(View.GONE, view.shown(R.id.layout_recyclerViewList))
        assertEquals(View.VISIBLE, view.shown(R.id.pager_view))
        val pages = view.findViewById<ViewPager2>(R.id.viewPager).adapter as MapCalloutsViewPagerAdapter
        assertEquals(1, pages.itemCount)
        assertEquals(listOf("OVERLAY_OPEN_CALLOUT earthquake"), events())
    }

    @Test
    fun severalFeaturesShowTheListAndARowOpensItsPageWithTheDots() = Callouts.withAlertDetail {
        val view = show(Callouts.alert("#FF0000"), Callouts.storm(), Callouts.tropical())
        val list = view.findViewById<RecyclerView>(R.id.recyclerViewList)
        // Rows exist only after measure and layout.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }

        assertEquals(View.GONE, view.shown(R.id.pager_view))
        assertEquals(listOf("Tornado Warning", "Tornadic Debris Storm", "Category 3 Hurricane Ana"),
            rows.map { it.findViewById<TextView>(R.id.title).text.toString().trim() })
        // An alert row takes its style's colour, with text that reads on it.
        assertEquals(Color.RED, (rows[0].background as ColorDrawable).color)
        assertEquals(Color.WHITE, rows[0].findViewById<TextView>(R.id.title).currentTextColor)
        // Compared as a set because the order of the events is not fixed here.
        assertEquals(setOf("OVERLAY_OPEN_CALLOUT nws_alert", "OVERLAY_OPEN_CALLOUT storm_track",
            "OVERLAY_OPEN_CALLOUT tropical_track"), events().toSet())

        rows[2].performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, view.shown(R.id.layout_recyclerViewList))
        assertEquals(View.VISIBLE, view.shown(R.id.pager_view))
        // The third row opens page 2, so only the third dot is in the selected colour.
        assertEquals(2, view.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        val dots = view.findViewById<CirclePageIndicator>(R.id.circleIndicator)
        val grey = activity.getColor(R.color.circular_page_indicator_alerts_unselected)
        val blue = activity.getColor(R.color.circular_page_indicator_alerts_selected)
        assertEquals(listOf(grey, grey, blue), dots.dots())
    }

    @Test
    fun aRecycledAlertRowLeavesItsColoursToTheNextRow() {
        val adapter = MapCalloutsListAdapter(listOf(Callouts.alert("#FF0000"), Callouts.quake()), Callouts.presentation) {}
        // View type 0 is used for both bindings so the same holder is reused.
        val row = adapter.createViewHolder(FrameLayout(activity), 0)
        adapter.bindViewHolder(row, 0)
        // Rebinding from the alert to the quake must clear the red background and restore the
        // black title.
        adapter.bindViewHolder(row, 1)
        assertEquals(null, row.itemView.background)
        assertEquals(Color.BLACK, row.itemView.findViewById<TextView>(R.id.title).currentTextColor)
    }
}
