package com.weather.pangea.visual

/**
 * A colour that is either fixed or changes with the zoom level.
 */
sealed class CalculatedColor

data class ColorLiteral(val value: Color) : CalculatedColor()

/**
 * [color] at the step [value], which is the zoom level plus one.
 */
data class ColorStep(val value: Double, val color: Color)

/**
 * Colours given at some zoom steps, as [DoubleStepList] gives numbers.
 */
data class Palette(
    val colors: List<ColorStep>,
    val minimumExtended: Boolean,
    val maximumExtended: Boolean,
    val interpolation: StepListInterpolation = StepListInterpolation.LINEAR
) : CalculatedColor()
