package com.weather.pangea.mapbox.internal

import android.view.Gravity
import com.weather.pangea.core.Point
import com.weather.pangea.visual.Anchor

/**
 * Horizontal sides use START and END, so they flip in right-to-left layouts.
 */
internal fun Anchor.toGravity(): Int {
    return when (this) {
        Anchor.TOP_LEFT -> Gravity.TOP or Gravity.START
        Anchor.TOP_RIGHT -> Gravity.TOP or Gravity.END
        Anchor.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        Anchor.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
        Anchor.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
        Anchor.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        Anchor.LEFT -> Gravity.CENTER_VERTICAL or Gravity.START
        Anchor.RIGHT -> Gravity.CENTER_VERTICAL or Gravity.END
        Anchor.CENTER -> Gravity.CENTER
    }
}

/**
 * Both the relative flags START and END and the absolute flags LEFT and RIGHT are accepted, so a
 * gravity set by either gives the same anchor.
 */
internal fun Int.gravityToAnchor(): Anchor {
    return when (this) {
        Gravity.TOP or Gravity.START,
        Gravity.TOP or Gravity.LEFT -> Anchor.TOP_LEFT
        Gravity.TOP or Gravity.END,
        Gravity.TOP or Gravity.RIGHT -> Anchor.TOP_RIGHT
        Gravity.TOP or Gravity.CENTER_HORIZONTAL -> Anchor.TOP
        Gravity.BOTTOM or Gravity.START,
        Gravity.BOTTOM or Gravity.LEFT -> Anchor.BOTTOM_LEFT
        Gravity.BOTTOM or Gravity.END,
        Gravity.BOTTOM or Gravity.RIGHT -> Anchor.BOTTOM_RIGHT
        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL -> Anchor.BOTTOM
        Gravity.CENTER_VERTICAL or Gravity.START,
        Gravity.CENTER_VERTICAL or Gravity.LEFT -> Anchor.LEFT
        Gravity.CENTER_VERTICAL or Gravity.END,
        Gravity.CENTER_VERTICAL or Gravity.RIGHT -> Anchor.RIGHT
        else -> Anchor.CENTER
    }
}

/**
 * A helper function that calculates offset from anchor and margins
 * in following way:
 * - only horizontal offset for [Anchor.LEFT]/[Anchor.RIGHT] anchors;
 * - only vertical offset for [Anchor.TOP]/[Anchor.BOTTOM] anchors;
 * - both offsets for corner anchors;
 * - no offsets for [Anchor.CENTER] anchor.
 *
 * @return offset converted to [Point]
 */
internal fun Anchor.calculateOffset(left: Float, top: Float, right: Float, bottom: Float): Point {
    // Horizontal values come from the side the anchor is attached to. With TOP_RIGHT and margins
    // right 8 and top 4, the result is Point(8, 4).
    return when (this) {
        Anchor.TOP_LEFT -> Point(left.toDouble(), top.toDouble())
        Anchor.TOP_RIGHT -> Point(right.toDouble(), top.toDouble())
        Anchor.TOP -> Point(0.0, top.toDouble())
        Anchor.BOTTOM_LEFT -> Point(left.toDouble(), bottom.toDouble())
        Anchor.BOTTOM_RIGHT -> Point(right.toDouble(), bottom.toDouble())
        Anchor.BOTTOM -> Point(0.0, bottom.toDouble())
        Anchor.LEFT -> Point(left.toDouble(), 0.0)
        Anchor.RIGHT -> Point(right.toDouble(), 0.0)
        Anchor.CENTER -> Point(0.0, 0.0)
    }
}

/**
 * Calculate the left margin based on the anchor and current offset.
 * 
 * @param offset offset value in pixels
 * @return left margin in pixels
 */
internal fun Anchor.calculateMarginLeft(offset: Double): Float {
    return when (this) {
        // Only left-attached anchors keep a left margin. Every other anchor gets 0, so a stale
        // margin cannot push the ornament off its anchor.
        Anchor.TOP_LEFT, Anchor.BOTTOM_LEFT, Anchor.LEFT -> offset.toFloat()
        Anchor.TOP, Anchor.TOP_RIGHT, Anchor.BOTTOM, Anchor.BOTTOM_RIGHT, Anchor.RIGHT, Anchor.CENTER -> 0.0f
    }
}

/**
 * Calculate the right margin based on the anchor and current offset.
 *
 * @param offset offset value in pixels
 * @return right margin in pixels
 */
internal fun Anchor.calculateMarginRight(offset: Double): Float {
    return when (this) {
        Anchor.TOP, Anchor.TOP_LEFT, Anchor.BOTTOM, Anchor.BOTTOM_LEFT, Anchor.LEFT, Anchor.CENTER -> 0.0f
        // Only right-attached anchors keep a right margin.
        Anchor.TOP_RIGHT, Anchor.BOTTOM_RIGHT, Anchor.RIGHT -> offset.toFloat()
    }
}

/**
 * Calculate the top margin based on the anchor and current offset.
 *
 * @param offset offset value in pixels
 * @return top margin in pixels
 */
internal fun Anchor.calculateMarginTop(offset: Double): Float {
    return when (this) {
        // Only top-attached anchors keep a top margin.
        Anchor.TOP_LEFT, Anchor.TOP_RIGHT, Anchor.TOP -> offset.toFloat()
        Anchor.BOTTOM_LEFT, Anchor.BOTTOM_RIGHT, Anchor.BOTTOM, Anchor.LEFT, Anchor.RIGHT, Anchor.CENTER -> 0.0f
    }
}

/**
 * Calculate bottom margin based on the anchor and current offset.
 *
 * @param offset offset value in pixels
 * @return bottom margin in pixels
 */
internal fun Anchor.calculateMarginBottom(offset: Double): Float {
    return when (this) {
        // Only bottom-attached anchors keep a bottom margin.
        Anchor.BOTTOM_LEFT, Anchor.BOTTOM, Anchor.BOTTOM_RIGHT -> offset.toFloat()
        Anchor.TOP_LEFT, Anchor.TOP, Anchor.TOP_RIGHT, Anchor.LEFT, Anchor.RIGHT, Anchor.CENTER -> 0.0f
    }
}
