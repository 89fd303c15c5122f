/*
 * Small id and numeric helpers: unique id generation, angle conversion, interpolation, range
 * wrapping and single-precision float steps.
 */
package com.weather.pangea.core

import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.nextDown
import kotlin.math.nextUp

/**
 * One counter is shared by all tags, so consecutive calls give e.g. "a-1" then "b-2"; atomic
 * increments keep ids unique across threads.
 */
private val nextId: AtomicInt = atomic(0)

fun nextId(tag: String): String {
    return "$tag-${nextId.incrementAndGet()}"
}

fun lerp(from: Int, to: Int, fraction: Double): Int {
    val position = lerp(from.toDouble(), to.toDouble(), fraction)
    // Rounds toward from: 0 to 10 at 0.55 gives 5.5, floored to 5; 10 to 0 at 0.55 gives 4.5,
    // ceiled to 5.
    return (if (from <= to) floor(position) else ceil(position)).toInt()
}

fun convertToDegrees(radians: Double): Double {
    return radians * 180.0 / PI
}

fun convertToRadians(degrees: Double): Double {
    return degrees / 180.0 * PI
}

fun lerp(from: Double, to: Double, fraction: Double): Double {
    return from * (1 - fraction) + to * fraction
}

fun wrap(value: Double, min: Double, max: Double): Double {
    val distance = max - min

    if (distance == 0.0) {
        return min
    }

    if (value in min..max) {
        return value
    }

    // Adding distance before the second modulo keeps the remainder non-negative below min, e.g.
    // -10 in [0, 360] gives 350.
    val remainder = ((value - min) % distance + distance) % distance
    val candidate = min + remainder
    // Exact multiples of distance land on min; values above the range map to max instead, so 720
    // in [0, 360] gives 360.
    if (candidate == min) {
        return if (value <= min) min else max
    }
    return candidate
}

/** The nearest float value below this one, as a Double. */
fun Double.nextFloatDown(): Double = toFloat().nextDown().toDouble()

/** The nearest float value above this one, as a Double. */
fun Double.nextFloatUp(): Double = toFloat().nextUp().toDouble()

internal inline fun Boolean.doIfTrue(block: () -> Unit) {
    if (this) block()
}
