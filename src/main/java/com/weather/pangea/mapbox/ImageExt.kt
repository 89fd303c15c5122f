package com.weather.pangea.mapbox

import com.weather.pangea.core.Bounds
import com.weather.pangea.data.getDimensions
import com.weather.pangea.visual.Image

fun Image.getDerivedContent(): Bounds? {

    // An explicit contentArea takes precedence. Otherwise the bounds span every stretchable pixel
    // range on each axis.
    return contentArea ?: run {
        val yTop = verticalStretchablePixels.minOfOrNull { it.first }?.toDouble()
        val yBottom = verticalStretchablePixels.maxOfOrNull { it.last }?.toDouble()
        val xRight = horizontalStretchablePixels.maxOfOrNull { it.last }?.toDouble()
        val xLeft = horizontalStretchablePixels.minOfOrNull { it.first }?.toDouble()

        // Only null when neither axis has stretchable ranges. A missing axis defaults to the full
        // bitmap extent, from 0 to the width or height.
        if (yTop != null || xLeft != null) {
            Bounds(
                left = xLeft ?: 0.0,
                bottom = yBottom ?: bitmap.getDimensions().height.toDouble(),
                right = xRight ?: bitmap.getDimensions().width.toDouble(),
                top = yTop ?: 0.0
            )
        } else {
            null
        }
    }
}
