// Stand-in for a product of the raster tile server: its frame times, computed from the server's
// clock, and its PNG tiles, drawn for the asked tile and time. Part of the DataServer stand-in.
package com.weather.stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * A raster product [key] with [frames] frame times [stepMinutes] apart. Observed, the newest frame
 * is the clock's time rounded down to the step. A [forecast] has the two latest hourly runs, each
 * with [frames] valid times from its run time on. Zoom levels go up to [maxZoom], over the world.
 */
class RasterProduct(
    val key: String,
    val stepMinutes: Int = 5,
    val frames: Int = 12,
    val forecast: Boolean = false,
    val maxZoom: Int = 12,
) {
    private val step = stepMinutes * 60L

    /** The series entries at [now] (epoch ms): ts and, for a forecast run, its fts (epoch s). */
    private fun series(now: Long): List<Pair<Long, List<Long>?>> {
        val seconds = now / 1000
        return if (forecast) {
            (0 until 2).map { run -> (seconds / 3600 - run) * 3600 }.map { ts -> ts to (0 until frames).map { ts + it * step } }
        } else {
            (0 until frames).map { seconds / step * step - it * step to null }
        }
    }

    internal fun seriesInfo(now: Long): String =
        series(now).joinToString(",", "{\"maxZoom\":$maxZoom,\"bb\":{\"tl\":{\"lat\":85.05,\"lng\":-180.0},\"br\":{\"lat\":-85.05,\"lng\":180.0}},\"series\":[", "]}") { (ts, fts) ->
            if (fts == null) "{\"ts\":$ts}" else "{\"ts\":$ts,\"fts\":${fts.joinToString(",", "[", "]")}}"
        }

    /** Whether ts (and fts) name a frame now or one step ago, so a frame just gone still loads. */
    internal fun isFrame(now: Long, ts: Long, fts: Long?): Boolean =
        (series(now) + series(now - step * 1000)).any { (runTs, runFts) ->
            runTs == ts && (if (runFts == null) fts == null else fts in runFts)
        }

    /** A PNG: hue from the product, brightness from the valid time, opacity from the tile. */
    internal fun tile(x: Int, y: Int, z: Int, ts: Long, fts: Long?, size: Int): ByteArray {
        val hue = (key.hashCode() and 0xFFFF) / 65536f
        val brightness = 0.4f + ((fts ?: ts) / step % 6) / 10f
        val alpha = 96 + (x + y + z) % 3 * 48
        val argb = alpha shl 24 or (Color.HSBtoRGB(hue, 0.8f, brightness) and 0xFFFFFF)
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, size, size, IntArray(size * size) { argb }, 0, size)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
