package com.weather.pangea.visual

/**
 * How a value changes between two steps: gradually, or all at once at the next step.
 */
enum class StepListInterpolation {
    LINEAR, STEP
}
