package com.weather.pangea.mapbox

import com.mapbox.bindgen.Value
import com.weather.pangea.visual.ColorLiteral
import com.weather.pangea.visual.DoubleStep
import com.weather.pangea.visual.DoubleStepList
import com.weather.pangea.visual.Palette
import com.weather.pangea.visual.StepListInterpolation
import com.weather.pangea.visual.a
import com.weather.pangea.visual.colorOfRgba
import com.weather.pangea.visual.r
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Zoom-dependent style values read from a style and written back as zoom expressions. */
@RunWith(RobolectricTestRunner::class)
class ZoomStyleValuesTest {
    /**
     * Style values may arrive wrapped in Mapbox `Value`; this reads their contents and passes any
     * other value through unchanged.
     */
    private val unwrap: (Any?) -> Any? = { (it as? Value)?.contents ?: it }

    @Test
    fun zoomStepsReadFromAStyleAreWrittenBackWithFallbacksOutsideTheirRange() {
        // Stops are zoom 4 → 2.0 and zoom 10 → 8.0.
        val style = listOf("interpolate", listOf("linear"), listOf("zoom"), 4.0, 2.0, 10.0, 8.0)
        val steps = fromZoomValueToCalculatedDouble(style, unwrap) as DoubleStepList
        // Steps sit one above the style's zoom levels.
        assertEquals(listOf(DoubleStep(5.0, 2.0), DoubleStep(11.0, 8.0)), steps.steps)

        // Neither end is extended, so writing back with fallback 0.0 adds a 0.0 step below zoom 5
        // and another above zoom 11, giving four steps.
        val back = fromZoomValueToCalculatedDouble(steps.toZoomExpression(0.0).contents, unwrap) as DoubleStepList
        assertEquals(listOf(0.0, 2.0, 8.0, 0.0), back.steps.map { it.number })
        assertEquals(listOf(5.0, 11.0), back.steps.subList(1, 3).map { it.value })
        assertTrue(back.steps.first().value < 5.0 && back.steps.last().value > 11.0)

        // Both ends are extended, so no fallback steps are added and reading back gives only the
        // two original steps.
        val extended = DoubleStepList(steps.steps, minimumExtended = true, maximumExtended = true)
        assertEquals(2, (fromZoomValueToCalculatedDouble(extended.toZoomExpression(0.0).contents, unwrap) as DoubleStepList).steps.size)
    }

    @Test
    fun coloursAndPalettesKeepTheirChannelsAndBadValuesGiveNothing() {
        val red = colorOfRgba(255, 0, 0, 0.5)
        val literal = fromZoomValueToCalculatedColor("rgba(255, 0, 0, 0.5)", unwrap) as ColorLiteral
        assertEquals(red, literal.value)
        val palette = fromZoomValueToCalculatedColor(
            listOf("interpolate", listOf("linear"), listOf("zoom"), 3.0, listOf("rgba", 255, 0, 0, 0.5)), unwrap
        ) as Palette
        assertEquals(255, palette.colors.single().color.r)
        assertEquals(0.5, palette.colors.single().color.a, 0.01)
        assertEquals(literal, fromZoomValueToCalculatedColor(literal.toZoomExpression(0).contents, unwrap))

        // One non-numeric zoom stop makes the whole read give null instead of throwing.
        assertNull(fromZoomValueToCalculatedDouble(listOf("interpolate", listOf("linear"), listOf("zoom"), "x", 1.0), unwrap))
        assertNull(fromZoomValueToCalculatedColor(listOf("interpolate", listOf("linear"), listOf("zoom"), "x", "rgba(1, 2, 3, 1)"), unwrap))
        // A STEP list cannot be written as a zoom expression, so it throws
        // IllegalArgumentException.
        val stepped = DoubleStepList(listOf(DoubleStep(5.0, 1.0)), false, false, StepListInterpolation.STEP)
        assertTrue(runCatching { stepped.toZoomExpression(0.0) }.exceptionOrNull() is IllegalArgumentException)
    }
}
