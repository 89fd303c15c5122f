package com.weather.pangea.visual

/**
 * A number that is either fixed or changes with the zoom level.
 */
sealed class CalculatedDouble

data class DoubleLiteral(val value: Double) : CalculatedDouble()

/**
 * [number] at the step [value], which is the zoom level plus one.
 */
data class DoubleStep(val value: Double, val number: Double)

/**
 * A number given at some zoom steps, in increasing order. Below the first and above the last step
 * it keeps the nearest step's number only when [minimumExtended] or [maximumExtended] says so.
 */
data class DoubleStepList(
    val steps: List<DoubleStep>,
    val minimumExtended: Boolean,
    val maximumExtended: Boolean,
    val interpolation: StepListInterpolation = StepListInterpolation.LINEAR
) : CalculatedDouble()
