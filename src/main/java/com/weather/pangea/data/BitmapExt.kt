@file:JvmName("BitmapExt")

package com.weather.pangea.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.weather.pangea.core.DataBuffer
import com.weather.pangea.core.Size

/** Decodes this buffer's encoded image (PNG, JPEG, ...), or null when it is not one. */
fun DataBuffer.bitmapFrom(): Bitmap? = BitmapFactory.decodeStream(ByteBufferInputStream(this))

/** A fully transparent bitmap of the given size. */
fun createTransparentBitmap(width: Int, height: Int): Bitmap? =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

/** The size of the image, in the units that stretch areas and content bounds use: its pixels. */
fun Bitmap.getDimensions(): Size = getPixelDimensions()

/**
 * Whole pixels; a 512x256 bitmap gives Size(512.0, 256.0), the same value getDimensions returns.
 */
fun Bitmap.getPixelDimensions(): Size = Size(width.toDouble(), height.toDouble())
