package com.weather.pangea.visual

import android.graphics.Bitmap
import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Cache

/**
 * A bitmap for the map's images. The stretchable pixel ranges (in bitmap pixels) may be stretched
 * to fit content such as a text; [contentArea] is where that content goes.
 */
class Image(
    val bitmap: Bitmap,
    val horizontalStretchablePixels: List<IntRange> = emptyList(),
    val verticalStretchablePixels: List<IntRange> = emptyList(),
    val contentArea: Bounds? = null
)

/**
 * Adds [bitmap] to the images under [id], as an [Image] without stretch areas.
 */
fun Cache<String, Image>.add(id: String, bitmap: Bitmap) {
    add(id, Image(bitmap))
}

/**
 * Adds every bitmap of [bitmaps] under its key, as in [add].
 */
fun Cache<String, Image>.add(bitmaps: Map<String, Bitmap>) {
    add(bitmaps.mapValues { Image(it.value) })
}
