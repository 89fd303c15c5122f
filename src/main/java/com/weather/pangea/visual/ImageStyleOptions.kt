/*
 * Collects image style settings in a mutable builder whose with methods assign one field and
 * return the same instance through apply. Calls chain this way before the builder is handed to
 * ImageStyle's options constructor.
 */
package com.weather.pangea.visual

import com.weather.pangea.core.Point
import com.weather.pangea.core.PropertyDelegates

class ImageStyleOptions {

    var source: String = "__empty"
        private set

    fun withSource(source: String) = apply {
        this.source = source
    }

    var anchor: Anchor = Anchor.CENTER
        private set

    fun withAnchor(anchor: Anchor) = apply {
        this.anchor = anchor
    }

    var offset: Point = DEFAULT_OFFSET
        private set

    /**
     * Unlike source or rotation, this has a public setter; it starts at 1.0 and uses the same
     * opacity check that ImageStyle's init applies.
     */
    var opacity: Double by PropertyDelegates.precondition(1.0) { opacity ->
        requireValidOpacity(opacity)
    }

    fun withOpacity(opacity: Double) = apply {
        this.opacity = opacity
    }

    var rotation: Double = 0.0
        private set

    fun withRotation(rotation: Double) = apply {
        this.rotation = rotation
    }

    var scale: Double by PropertyDelegates.precondition(1.0) { scale ->
        requireScale(scale)
    }

    fun withScale(scale: Double) = apply {
        this.scale = scale
    }

}
