/*
 * Represents colours as bare ARGB ints with named constants, constructors from an int or from RGBA
 * channels, per-channel readers and a hex formatter. The readers shift and mask the same bits that
 * colorOfRgba packs, so a colour survives copy and interpolation with no wrapper object.
 */
package com.weather.pangea.visual

import kotlin.math.roundToInt

private val RED: Color = colorOfInt(-0x10000)

private val GREEN: Color = colorOfInt(-0xff0100)

private val BLUE: Color = colorOfInt(-0xffff01)

val BLACK: Color = colorOfInt(-0x1000000)

val WHITE: Color = colorOfInt(-0x1)

private val GRAY: Color = colorOfInt(-0x7f7f80)

val TRANSPARENT: Color = colorOfInt(0x0)

private val CYAN: Color = colorOfInt(-0xff0001)

val MAGENTA: Color = colorOfInt(-0xff01)

private val YELLOW: Color = colorOfInt(-0x100)

private val PURPLE: Color = colorOfInt(-0x7fff80)

private val ORANGE: Color = colorOfInt(-0x5B00)

private val OLIVE: Color = colorOfInt(-0x7f8000)

private val TEAL: Color = colorOfInt(-0xff7f80)

private val SHORT_HEX_LENGTHS: Set<Int> = hashSetOf(3, 4)
private val VALID_HEX_LENGTHS: Set<Int> = hashSetOf(3, 4, 6, 8)
private val DEGREE_RANGE: IntRange = (0..360)
private val PERCENT_RANGE: IntRange = (0..100)

/**
 * Reads the int as unsigned so the hex has no minus sign. toString(16) drops leading zeros, so a
 * translucent 0x000000ff gives "ff", which is padded to "#000000ff". An opaque 0xff0000ff always
 * has eight digits, and dropping its first two gives "#0000ff".
 */
fun Color.getHexadecimal(): String {
    val value = getColorInt(this).toUInt()
    var hexadecimal = value.toString(16)
    if (getA(this) == 1.0) {
        // Fully opaque: leave out the alpha byte
        hexadecimal = hexadecimal.drop(2)
    } else if (hexadecimal.length < 8) {
        hexadecimal = "0".repeat(8 - hexadecimal.length) + hexadecimal
    }
    return "#$hexadecimal"
}

/**
 * The defaults read the receiver's channels, so only the named arguments change; alpha goes to a
 * fraction and back through colorOfRgba's rounding, which yields the same byte again.
 */
fun Color.copy(
    red: Int = getR(this),
    green: Int = getG(this),
    blue: Int = getB(this),
    alpha: Double = getA(this)
): Color = colorOfRgba(red, green, blue, alpha)

/**
 * A colour is an Android ARGB int: alpha in the top byte, then red, green and blue.
 */
typealias Color = Int

fun colorOfInt(argb: Int): Color = argb

/**
 * Channels are 0..255 and [alpha] is 0..1, rounded to the nearest of 256 alpha steps.
 */
fun colorOfRgba(red: Int, green: Int, blue: Int, alpha: Double = 1.0): Color =
    ((alpha * 255).roundToInt() shl 24) or (red shl 16) or (green shl 8) or blue

fun getR(color: Color): Int = (color shr 16) and 0xFF

fun getG(color: Color): Int = (color shr 8) and 0xFF

fun getB(color: Color): Int = color and 0xFF

/**
 * Divides the top byte by 255.0, so 0x80 gives about 0.502; colorOfRgba multiplies by 255 and
 * rounds, mapping it back to 128.
 */
fun getA(color: Color): Double = ((color ushr 24) and 0xFF) / 255.0

fun getColorInt(color: Color): Int = color

/**
 * Renames the Java getter, so Java callers see red() rather than getR().
 */
@get:JvmName("red")
val Color.r: Int get() = getR(this)

@get:JvmName("green")
val Color.g: Int get() = getG(this)

@get:JvmName("blue")
val Color.b: Int get() = getB(this)

@get:JvmName("alpha")
val Color.a: Double get() = getA(this)
