package com.weather.pangea.visual

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ColorTest {

    @Test
    fun colorsAreBuiltReadAndWrittenAsHexadecimal() {
        val orange = colorOfRgba(255, 165, 0)
        // The int is alpha first: FF, then FF A5 00 for red, green and blue.
        assertEquals(colorOfInt(0xFFFFA500.toInt()), orange)
        // Opaque colors are written without the alpha byte, and all others put it first.
        assertEquals("#ffa500", orange.getHexadecimal())
        assertEquals(listOf(255, 165, 0, 1.0), listOf(orange.r, orange.g, orange.b, orange.a))

        val halfOrange = orange.copy(alpha = 0.5)
        assertEquals("#80ffa500", halfOrange.getHexadecimal())
        // Alpha is kept as a byte, so 0.5 becomes 0x80 and reads back as 128/255.
        assertEquals(128 / 255.0, halfOrange.a, 0.0)
        assertEquals("#0a0b0c0d", colorOfRgba(11, 12, 13, 10 / 255.0).getHexadecimal())

        assertEquals("#000000", BLACK.getHexadecimal())
        assertEquals("#ff00ff", MAGENTA.getHexadecimal())
        assertEquals("#00000000", TRANSPARENT.getHexadecimal())
        assertEquals("#00ffffff", WHITE.copy(alpha = 0.0).getHexadecimal())
    }

    @Test
    fun styleOptionsRefuseOpacityOutsideZeroToOneAndNegativeScale() {
        assertThrows(IllegalArgumentException::class.java) { ImageStyleOptions().withOpacity(1.5) }
        assertThrows(IllegalArgumentException::class.java) { ImageStyleOptions().withScale(-1.0) }
        assertThrows(IllegalArgumentException::class.java) { ImageStyle(opacity = -0.1) }
    }
}
