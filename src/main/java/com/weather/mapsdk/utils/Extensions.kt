/*
 * Extension helpers for map style layers, layer stacks, drawable rasterizing, number ranges,
 * nullable map values and temperature. The drawable helpers draw into a new ARGB_8888 bitmap sized
 * to the drawable, or return a BitmapDrawable's own bitmap directly. transformVectorToBitmap only
 * loads vector resources, while loadBitmapFrom accepts any drawable AppCompat can resolve.
 */
package com.weather.mapsdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.mapbox.maps.Style
import com.weather.pangea.core.Stack
import com.weather.pangea.layer.Layer

/**
 * Returns the ids strictly between the two layers, excluding both ends: for ids [a, b, c, d],
 * bottom a and top d give [b, c]. A missing id, or a top that is not above the bottom, gives an
 * empty list.
 */
internal fun Style.getLayerIdsBetween(bottomLayer: String, topLayer: String): List<String> {
    val layers = styleLayers.map { it.id }
    val startIndex = layers.indexOf(bottomLayer)
    val endIndex = layers.indexOf(topLayer)

    return if (startIndex >= 0 && endIndex > startIndex) {
        layers.subList(startIndex + 1, endIndex)
    } else {
        emptyList()
    }
}

/**
 * An existing layer is removed and reinserted at its old index, so its stack position survives the
 * swap; an unknown id goes through add instead.
 */
internal fun Stack<Layer>.replace(layer: Layer) {
    val index = indexOf(layer.id)
    if (index < 0) {
        add(layer.id, layer)
    } else {
        remove(layer.id)
        insert(layer.id, layer, index)
    }
}

fun Drawable.toBitmap(): Bitmap = when (this) {
    is BitmapDrawable -> bitmap
    else -> {
        // Empty bounds fall back to the intrinsic size, which is -1 for drawables without one;
        // nonZero lifts that to 1 because createBitmap rejects non-positive sizes.
        val width = if (bounds.isEmpty) intrinsicWidth else bounds.width()
        val height = if (bounds.isEmpty) intrinsicHeight else bounds.height()
        Bitmap.createBitmap(width.nonZero(), height.nonZero(), Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            // The drawable's own bounds are overwritten to the bitmap size and are not restored
            // afterwards.
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
        }
    }
}

fun Context.transformVectorToBitmap(@DrawableRes resId: Int): Bitmap? {
    return VectorDrawableCompat.create(resources, resId, theme)?.toBitmap()
}
fun Context.loadBitmapFrom(@DrawableRes drawableRes: Int): Bitmap? {
    return AppCompatResources.getDrawable(this, drawableRes)?.toImage()
}

internal fun Drawable.toImage(): Bitmap = when (this) {
    is BitmapDrawable -> bitmap!!
    else -> toImage(
        intrinsicWidth.coerceAtLeast(1),
        intrinsicHeight.coerceAtLeast(1),
    )
}

private fun Drawable.toImage(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}
/**
 * Both ends are truncated by toInt, so 1.9..4.2 becomes 1..4.
 */
internal fun <T> ClosedRange<T>.toPangea() where T : Number, T : Comparable<T> =
    IntRange(start.toInt(), endInclusive.toInt())

/**
 * The unchecked cast holds because filterValues has already dropped every null value.
 */
@Suppress("UNCHECKED_CAST")
internal fun <K, V : Any> Map<K, V?>.filterValuesNotNull(): Map<K, V> =
    filterValues { it != null } as Map<K, V>

private fun Int.nonZero() = if (this <= 0) 1 else this

/**
 * Example: 212°F gives (212 - 32) × 5/9 = 100°C.
 */
internal fun celsiusFromFahrenheit(fahrenheit: Double): Double {
    return (fahrenheit - 32.0) * (5.0 / 9.0)
}
