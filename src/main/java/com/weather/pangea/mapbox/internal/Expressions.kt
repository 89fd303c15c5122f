package com.weather.pangea.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.visual.a
import com.weather.pangea.visual.b
import com.weather.pangea.visual.g
import com.weather.pangea.visual.r

internal fun Double.toLiteral(): Expression = Expression.literal(this)

internal fun String.toLiteral(): Expression = Expression.literal(this)

/**
 * JvmName keeps this from clashing with the extension of the same name, which compiles to the same
 * JVM signature.
 */
@JvmName("literalOf")
internal fun toLiteral(value: Double): Expression = value.toLiteral()

@JvmName("literalOf")
internal fun toLiteral(value: String): Expression = value.toLiteral()

/** The feature property [key]. */
internal fun get(key: String) = Expression("get", key.toLiteral())

/** Whether the feature property [key] equals [value]. */
internal fun eq(key: String, value: String) = Expression("==", get(key), value.toLiteral())

internal fun all(vararg expressions: Expression) = Expression("all", *expressions)

internal fun not(expression: Expression) = Expression("!", expression)

/** Whether the feature has the property [key]. */
internal fun has(key: String) = Expression("has", key.toLiteral())

internal fun linear() = Expression("linear")

internal fun zoom() = Expression("zoom")

internal fun product(first: Expression, second: Expression) = Expression("*", first, second)

/**
 * JvmName for the same reason: this extension and the function above share one JVM signature.
 */
@JvmName("productWith")
internal fun Expression.product(other: Expression) = product(this, other)

/** The colour as an "rgba(red, green, blue, alpha)" string, alpha from 0 to 1. */
internal fun Int.toMapbox(): String = "rgba($r, $g, $b, $a)"

/**
 * Builds ["interpolate", interpolation, input, stop, value, ...] from the stops added, which must
 * come in increasing order.
 */
internal abstract class InterpolateExpressionBuilder<T>(
    private val interpolation: Expression,
    private val input: Expression
) {
    /**
     * Inputs and outputs alternate in one flat list.
     */
    private val stops = mutableListOf<Expression>()

    protected abstract fun T.toExpression(): Expression

    /**
     * Stops are appended in the order added and never sorted.
     */
    fun addStop(stop: Double, value: T) = apply {
        stops += stop.toLiteral()
        stops += value.toExpression()
    }

    /**
     * With stops 0.0 to 1.0 and 10.0 to 2.0 on zoom, this gives ["interpolate", interpolation,
     * ["zoom"], 0.0, 1.0, 10.0, 2.0].
     */
    fun build() = Expression("interpolate", interpolation, input, *stops.toTypedArray())
}

internal class DoubleInterpolateExpressionBuilder(interpolation: Expression, input: Expression) :
    InterpolateExpressionBuilder<Double>(interpolation, input) {
    override fun Double.toExpression() = toLiteral()
}

internal class ExpressionInterpolateExpressionBuilder(interpolation: Expression, input: Expression) :
    InterpolateExpressionBuilder<Expression>(interpolation, input) {
    override fun Expression.toExpression() = this
}

internal class StringInterpolateExpressionBuilder(interpolation: Expression, input: Expression) :
    InterpolateExpressionBuilder<String>(interpolation, input) {
    override fun String.toExpression() = toLiteral()
}
