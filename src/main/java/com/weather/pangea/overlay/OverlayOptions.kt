package com.weather.pangea.overlay

import com.weather.pangea.visual.Style

/**
 * Settings shared by the overlay constructors that take options; a null [style] or [id] leaves the
 * overlay's own default.
 */
class OverlayOptions {
    var style: Style? = null
    var sortIndex: Double = 0.0
    var id: String? = null
    /**
     * The id and this flag have no chaining setters; assign them directly.
     */
    var adjustAntimeridianEnabled: Boolean = true

    /**
     * Returns this same options object, so calls chain.
     */
    fun withStyle(style: Style?): OverlayOptions = apply { this.style = style }

    fun withSortIndex(sortIndex: Double): OverlayOptions = apply { this.sortIndex = sortIndex }
}
