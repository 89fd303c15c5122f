/*
 * Converts Mapbox zoom-based style values into Pangea calculated doubles and colors, and turns
 * those calculated values back into Mapbox zoom expressions. Raw values arrive as lists, numbers
 * or rgba strings. Parsing accepts only linear interpolation over zoom, and it stores each stop's
 * zoom plus one. The expression builders subtract that one again, so a round trip keeps the zoom.
 * The caller's valueMapper is applied to every element before it is compared or cast. Parse
 * failures are logged and give null, while a non-linear interpolation on the way back throws
 * IllegalArgumentException.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.core.nextFloatDown
import com.weather.pangea.core.nextFloatUp
import com.weather.pangea.mapbox.internal.DoubleInterpolateExpressionBuilder
import com.weather.pangea.mapbox.internal.ExpressionInterpolateExpressionBuilder
import com.weather.pangea.mapbox.internal.StringInterpolateExpressionBuilder
import com.weather.pangea.mapbox.internal.linear
import com.weather.pangea.mapbox.internal.product
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.internal.toMapbox
import com.weather.pangea.mapbox.internal.zoom
import com.weather.pangea.visual.CalculatedColor
import com.weather.pangea.visual.CalculatedDouble
import com.weather.pangea.visual.ColorLiteral
import com.weather.pangea.visual.ColorStep
import com.weather.pangea.visual.DoubleLiteral
import com.weather.pangea.visual.DoubleStep
import com.weather.pangea.visual.DoubleStepList
import com.weather.pangea.visual.Palette
import com.weather.pangea.visual.StepListInterpolation
import com.weather.pangea.visual.colorOfRgba

/**
 * Returns a step list for an interpolate list of at least five elements, a literal for a Double,
 * and null for anything else, including an Int. Any exception thrown while reading the list is
 * logged at Error to each log writer and becomes null.
 */
internal fun fromZoomValueToCalculatedDouble(
    value: Any?,
    valueMapper: (Any?) -> Any?
): CalculatedDouble? {
    return try {
        when {
            value is List<*> && value.size >= 5 && valueMapper(value.first()) == "interpolate" -> convertToStepList(valueMapper, value)
            value is Double -> DoubleLiteral(value)
            else -> null
        }
    } catch (e: Exception) {
        val severity = Severity.Error
        // The tag is built and the writers are called only when Error passes the configured
        // minimum severity.
        if (PangeaLogConfig.minSeverity <= severity) {
            val tag = "${PangeaLogConfig.tag}: MapboxStyle"
            PangeaLogConfig.logWriterList.forEach { writer ->
                writer.log(severity, "Unable to parse double expression", tag, e)
            }
        }
        null
    }
}

/**
 * Function that consumes the raw value of a zoom expression and converts it into a `Pangea`
 * [CalculatedColor] that can be recognized by the rendering engine.
 *
 * @param value a value extracted from a zoom based expression
 * @param valueMapper a function that can get a zoom based expression and return the value for an specific
 * key
 *
 * @return a `Pangea` color object
 */
internal fun fromZoomValueToCalculatedColor(
    value: Any?,
    valueMapper: (Any?) -> Any?
): CalculatedColor? {
    // A list is read by its mapped head: rgba gives a literal and interpolate gives a palette. A
    // string is parsed only if it starts with rgba. Anything else gives null, and so does any
    // exception, such as a non-numeric component, after it is logged.
    return try {
        when {
            value is List<*> -> {
                val head = valueMapper(value.firstOrNull())
                when {
                    head == "rgba" -> ColorLiteral(toColor(value, valueMapper))
                    head == "interpolate" -> convertToPalette(valueMapper, value)
                    else -> null
                }
            }
            value is String -> {
                if (value.startsWith("rgba")) {
                    ColorLiteral(toColor(value))
                } else {
                    null
                }
            }
            else -> null
        }
    } catch (e: Exception) {
        val severity = Severity.Error
        if (PangeaLogConfig.minSeverity <= severity) {
            val tag = "${PangeaLogConfig.tag}: MapboxStyle"
            PangeaLogConfig.logWriterList.forEach { writer ->
                writer.log(severity, "Unable to parse color expression", tag, e)
            }
        }
        null
    }
}

/**
 * Accepts only the shape interpolate, [linear], [zoom], followed by stop pairs. getOrNull lets a
 * list shorter than three elements end in null instead of throwing.
 */
private fun convertToPalette(
    valueMapper: (Any?) -> Any?,
    value: List<*>
): Palette? {

    val isLinearInterpolation =
        (valueMapper(value.getOrNull(1)) as? List<*>)?.let {
            it.size == 1 && valueMapper(it.first()) == "linear"
        } ?: false
    val isZoomInput = (valueMapper(value.getOrNull(2)) as? List<*>)?.let { list ->
        list.size == 1 && valueMapper(list.first()) == "zoom"
    } ?: false

    return if (isLinearInterpolation && isZoomInput) {
        calculatePalette(value, valueMapper)
    } else {
        null
    }
}

private fun calculatePalette(value: List<*>, valueMapper: (Any?) -> Any?): Palette? {
    val resultList = mutableListOf<ColorStep>()
    // Pairs start at index 3, zoom first and then color. Stopping before lastIndex keeps index + 1
    // in range and drops an unpaired last element, so a seven-element list reads its pairs at 3
    // and 5.
    for (index in 3 until value.lastIndex step 2) {
        // A zoom that is not a Number throws ClassCastException, which the caller logs, turning
        // the whole palette into null.
        val step = (valueMapper(value[index]) as Number).toDouble()
        when (val data = valueMapper(value[index + 1])) {
            is List<*> -> {
                // Only rgba colors are kept; other color forms are skipped without failing. Each
                // stored step is zoom + 1, so zoom 4 becomes step 5.
                when (valueMapper(data.firstOrNull())) {
                    "rgba" -> resultList.add(
                        ColorStep(step + 1, toColor(data, valueMapper))
                    )
                }
            }
            is String -> {
                if (data.startsWith("rgba")) {
                    resultList.add(ColorStep(step + 1, toColor(data)))
                }
            }
        }
    }
    // A palette with no usable stops is reported as null rather than as an empty palette.
    return if (resultList.isNotEmpty()) {
        Palette(resultList, false, false)
    } else {
        null
    }
}

/**
 * Reads red, green and blue from elements 1 to 3 as whole numbers and alpha from element 4 as a
 * Double. A missing element or a non-number throws.
 */
private fun toColor(data: List<*>, valueMapper: (Any?) -> Any?): Int = colorOfRgba(
    red = (valueMapper(data[1]) as Number).toInt(),
    green = (valueMapper(data[2]) as Number).toInt(),
    blue = (valueMapper(data[3]) as Number).toInt(),
    alpha = (valueMapper(data[4]) as Number).toDouble()
)

private fun toColor(
    value: String
): Int {
    // For "rgba(255, 128, 0, 0.5)" the components are 255.0, 128.0, 0.0 and 0.5. Channels are
    // truncated by toInt, and fewer than four components throws.
    val components = value.removePrefix("rgba(")
        .removeSuffix(")")
        .split(",")
        .map { it.trim().toDouble() }
    return colorOfRgba(
        red = components[0].toInt(),
        green = components[1].toInt(),
        blue = components[2].toInt(),
        alpha = components[3]
    )
}

private fun convertToStepList(
    valueMapper: (Any?) -> Any?,
    value: List<*>
): DoubleStepList? {

    // Indexes 1 and 2 directly because the caller already required at least five elements.
    val isLinearInterpolation =
        (valueMapper(value[1]) as? List<*>)?.let {
            it.size == 1 && valueMapper(it.first()) == "linear"
        } ?: false
    val isZoomInput = (valueMapper(value[2]) as? List<*>)?.let { list ->
        list.size == 1 && valueMapper(list.first()) == "zoom"
    } ?: false

    return if (isLinearInterpolation && isZoomInput) {
        calculateDoubleStepList(value, valueMapper)
    } else {
        null
    }
}

private fun calculateDoubleStepList(
    value: List<*>,
    valueMapper: (Any?) -> Any?
): DoubleStepList? {
    val resultList = mutableListOf<DoubleStep>()
    // Uses the same pairing as the palette: [interpolate, [linear], [zoom], 5.0, 1.0, 10.0, 2.0]
    // yields DoubleStep(6.0, 1.0) and DoubleStep(11.0, 2.0). A pair is kept only when both zoom
    // and output map to Double, so integer stops or nested expressions are skipped.
    for (index in 3 until value.lastIndex step 2) {
        val step = valueMapper(value[index])
        when (val data = valueMapper(value[index + 1])) {
            is Double -> {
                when (step) {
                    is Double -> resultList.add(DoubleStep(step + 1, data))
                }
            }
        }
    }
    return if (resultList.isNotEmpty()) {
        DoubleStepList(resultList, false, false)
    } else {
        null
    }
}

/**
 * noZoomLevel is the output used beyond either end of the steps that is not extended.
 */
internal fun CalculatedDouble.toZoomExpression(noZoomLevel: Double): Expression {
    return when (val calculatedDouble = this) {
        is DoubleLiteral -> calculatedDouble.value.toLiteral()
        is DoubleStepList -> {

            if (calculatedDouble.interpolation != StepListInterpolation.LINEAR) {
                throw IllegalArgumentException("${calculatedDouble.interpolation} is not supported for zoom based expressions")
            }

            // One step extended both ways is constant at every zoom, so a literal replaces the
            // interpolation.
            if (calculatedDouble.steps.size == 1 && calculatedDouble.minimumExtended && calculatedDouble.maximumExtended) {
                calculatedDouble.steps.first().number.toLiteral()
            } else {
                val builder = DoubleInterpolateExpressionBuilder(linear(), zoom())
                // Without minimum extension, a stop at noZoomLevel just below the first zoom makes
                // lower zooms fall back to it, and the maximum side mirrors this. Each stop's zoom
                // is value - 1, which undoes the + 1 added while parsing, so step 6.0 lands at
                // zoom 5.0.
                if (!calculatedDouble.minimumExtended) {
                    builder.addStop(calculatedDouble.steps.first().value.minus(1).nextFloatDown(), noZoomLevel)
                }
                calculatedDouble.steps.forEach {
                    builder.addStop(it.value.minus(1), it.number)
                }
                if (!calculatedDouble.maximumExtended) {
                    builder.addStop(calculatedDouble.steps.last().value.minus(1).nextFloatUp(), noZoomLevel)
                }
                builder.build()
            }
        }
    }
}

/**
 * Multiplies this expression by a zoom-dependent factor. A literal 1.0 returns the expression
 * itself with no product. A step list interpolates scaled copies over zoom, using the unscaled
 * expression beyond an end that is not extended.
 */
internal fun Expression.zoomScale(scaleFactor: CalculatedDouble): Expression {
    return when (scaleFactor) {
        is DoubleLiteral -> {
            if (scaleFactor.value != 1.0) {
                product(scaleFactor.value.toLiteral(), this)
            } else {
                this
            }
        }
        is DoubleStepList -> {
            if (scaleFactor.interpolation != StepListInterpolation.LINEAR) {
                throw IllegalArgumentException("${scaleFactor.interpolation} is not supported for zoom based expressions")
            }

            // A single step extended both ways scales by a constant, so no interpolation is built.
            if (scaleFactor.steps.size == 1 && scaleFactor.minimumExtended && scaleFactor.maximumExtended) {
                product(scaleFactor.steps.first().number.toLiteral(), this)
            } else {
                val builder = ExpressionInterpolateExpressionBuilder(linear(), zoom())
                if (!scaleFactor.minimumExtended) {
                    builder.addStop(scaleFactor.steps.first().value.minus(1).nextFloatDown(), this)
                }
                scaleFactor.steps.forEach {
                    builder.addStop(it.value.minus(1), product(it.number.toLiteral(), this))
                }
                if (!scaleFactor.maximumExtended) {
                    builder.addStop(scaleFactor.steps.last().value.minus(1).nextFloatUp(), this)
                }
                builder.build()
            }
        }
    }
}

/**
 * Uses the same stop layout as the double version, with colors converted by toMapbox and
 * noZoomColor beyond an end that is not extended.
 */
internal fun CalculatedColor.toZoomExpression(noZoomColor: Int): Expression =
    when (val color = this) {
        is ColorLiteral -> color.value.toMapboxLiteral()
        is Palette -> {
            if (color.interpolation != StepListInterpolation.LINEAR) {
                throw IllegalArgumentException("${color.interpolation} is not supported for zoom based expressions")
            }

            if (color.colors.size == 1 && color.minimumExtended && color.maximumExtended) {
                color.colors.first().color.toMapboxLiteral()
            } else {
                val builder = StringInterpolateExpressionBuilder(linear(), zoom())
                if (!color.minimumExtended) {
                    builder.addStop(color.colors.first().value.minus(1).nextFloatDown(), noZoomColor.toMapbox())
                }
                color.colors.forEach {
                    builder.addStop(it.value.minus(1), it.color.toMapbox())
                }
                if (!color.maximumExtended) {
                    builder.addStop(color.colors.last().value.minus(1).nextFloatUp(), noZoomColor.toMapbox())
                }
                builder.build()
            }
        }
    }

private fun Int.toMapboxLiteral() = toMapbox().toLiteral()
