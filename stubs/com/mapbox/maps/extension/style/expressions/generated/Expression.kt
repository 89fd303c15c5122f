// Stand-in for the Mapbox Maps SDK (it draws nothing): style expressions as nested values.
package com.mapbox.maps.extension.style.expressions.generated

import com.mapbox.bindgen.Value

/**
 * A literal keeps its value as contents; an operator keeps the list of its name followed by its
 * arguments, e.g. Expression("get", literal("name")) holds ["get", "name"].
 */
class Expression private constructor(contents: Any?) : Value(contents) {
    constructor(operator: String, vararg arguments: Expression) : this(listOf(Value(operator)) + arguments)

    companion object {
        fun literal(value: Double) = Expression(value as Any)
        fun literal(value: String) = Expression(value as Any)
    }
}
