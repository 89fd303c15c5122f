/*
 * Extends the app-compat seek bar to draw an extra marker once a divider position above zero is
 * set. On each draw it paints a vertical line at that fraction of the padded track, centres a text
 * label under it, and then lets the seek bar draw on top. setDividerPosition triggers the redraw,
 * but setNowTimeText only stores the label, so set the text first.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatSeekBar

import com.wlex.android.weather.R

class MaxMobileSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    /**
     * Shared by the marker line and the label; onDraw resets its color, stroke width and typeface
     * on every pass, and the text size is in pixels.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 30f
    }
    private val textBounds = Rect()

    private var startLabelText = "0%"
    private var endLabelText = "100%"
    private var labelText = ""

    /**
     * tooltipHeight and arrowHeight set the marker's reach: 100 / 5 + 10 = 30 pixels above and
     * below the vertical centre.
     */
    private val tooltipWidth = 250
    private val tooltipHeight = 100
    private val arrowHeight = 10
    private val tooltipMargin = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        3f,
        resources.displayMetrics
    ).toInt()

    private var progressText: String = ""

    /**
     * Fraction of the padded track width, 0 to 1 for inputs 0 to 100; at zero or below, no marker
     * or label is drawn.
     */
    private var dividerPos: Float = 0.0f
    private var dividerPosition:Int=0

    /**
     * Drawing the marker before super.onDraw leaves the track and thumb painted over it.
     */
    override fun onDraw(canvas: Canvas) {
        if (dividerPos > 0) drawLastObservedFrame(canvas)

        super.onDraw(canvas)
    }


    private fun drawLastObservedFrame(canvas: Canvas) {
        val availableWidth =
            (width - paddingStart - paddingEnd).toFloat()
        val availableHeight =
            height - paddingTop - paddingBottom
        val centerY = paddingTop + availableHeight.div(2)



        // Example: width 1000, padding 20 each side, so availableWidth is 960; a fraction of 0.5
        // gives 20 + 480 = 500 pixels.
        dividerPosition = paddingStart + (dividerPos * availableWidth).toInt()


        paint.strokeWidth = 2f
        paint.color = Color.parseColor("#132E82")
        canvas.drawLine(
            dividerPosition.toFloat(),
            (centerY - tooltipHeight.div(5) - arrowHeight).toFloat(),
            dividerPosition.toFloat(),
            (centerY + tooltipHeight.div(5) + arrowHeight).toFloat(),
            paint
        )

        paint.typeface = Typeface.createFromAsset(
            context.assets,
            "fonts/" + context.resources.getString(R.string.font_figtree_medium) + ".ttf"
        )

        // Measures the label so half its width can be subtracted to centre it on the marker; the
        // baseline sits 70 pixels below centre.
        paint.getTextBounds(labelText, 0, labelText.length, textBounds)
        paint.color=Color.parseColor("#132E82")
        canvas.drawText(
            labelText,
            dividerPosition - textBounds.width().div(2).toFloat(),
            centerY + arrowHeight.toFloat() + 60f,
            paint
        )
    }

    /** Set the divider location */
    fun setDividerPosition(position: Float) {
        // Takes a percentage, so 50 becomes 0.5; invalidate then schedules onDraw to place the
        // marker.
        dividerPos = position.div(100)
        invalidate()
    }

    fun setStartTimeText(startTime: String) {
        startLabelText = startTime
    }

    fun setEndTimeText(endTime: String) {
        endLabelText = endTime
    }

    fun setTimeForTooltip(time: String) {
    }

    fun setNowTimeText(lastObservedTime: String) {
        labelText = lastObservedTime
    }
}
