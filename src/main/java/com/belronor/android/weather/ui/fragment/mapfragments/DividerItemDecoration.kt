package com.belronor.android.weather.ui.fragment.mapfragments

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.wlex.android.weather.R

/** A 1 px line in the separator colour below every row but the last. */
class DividerItemDecoration : RecyclerView.ItemDecoration() {
    private val paint = Paint()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A child with no adapter position (-1) counts as last only when the item count is 0.
        val last = parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1
        // The 1 px bottom offset leaves room for the line that onDraw paints under the row.
        outRect.set(0, 0, 0, if (last) 0 else 1)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // The colour is read on each draw from the parent's context.
        paint.color = ContextCompat.getColor(parent.context, R.color.custom_button_separator_color)
        // The last attached child gets no line.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            // Drawn in the 1 px gap from getItemOffsets, between the horizontal paddings.
            canvas.drawRect(parent.paddingLeft.toFloat(), child.bottom.toFloat(),
                (parent.width - parent.paddingRight).toFloat(), child.bottom + 1f, paint)
        }
    }
}
