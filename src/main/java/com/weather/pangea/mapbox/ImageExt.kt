/*
 * Finds an image's content area, deriving it from stretchable pixel ranges when none is set. Also
 * copies an Android bitmap into a Mapbox image.
 */
package com.weather.pangea.mapbox

import android.graphics.Bitmap
import com.weather.pangea.core.Bounds
import com.weather.pangea.data.getDimensions
import com.weather.pangea.visual.Image

fun Image.getDerivedContent(): Bounds? {

    return contentArea ?: run {
        val yTop = verticalStretchablePixels.minOfOrNull { it.first }?.toDouble()
        val yBottom = verticalStretchablePixels.maxOfOrNull { it.last }?.toDouble()
        val xRight = horizontalStretchablePixels.maxOfOrNull { it.last }?.toDouble()
        val xLeft = horizontalStretchablePixels.minOfOrNull { it.first }?.toDouble()

        // An area is derived only if either axis has stretchable ranges, and an axis without any
        // spans the whole bitmap. Vertical ranges 2..5 and 8..10 with no horizontal ones give top
        // 2, bottom 10, left 0 and right width.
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

/**
 * The bitmap's pixels as a Mapbox image: four bytes a pixel, red, green, blue and alpha.
 */
internal fun Bitmap.toMapboxImage(): com.mapbox.maps.Image {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val data = ByteArray(pixels.size * 4)
    // getPixels yields ARGB ints, so 0x80FF0000 becomes the bytes FF, 00, 00, 80.
    pixels.forEachIndexed { index, color ->
        data[index * 4] = (color shr 16).toByte()
        data[index * 4 + 1] = (color shr 8).toByte()
        data[index * 4 + 2] = color.toByte()
        data[index * 4 + 3] = (color ushr 24).toByte()
    }
    return com.mapbox.maps.Image(width, height, data)
}
