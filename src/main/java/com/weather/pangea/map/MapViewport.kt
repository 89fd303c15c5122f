package com.weather.pangea.map

import com.weather.pangea.core.Stack
import com.weather.pangea.layer.Layer

/**
 * Finds the index of [layer] among the ids in this stack's order whose layers share its slot.
 */
internal fun Stack.slottedIndexOf(layer: Layer): Int {
    // Ids whose entry is null or not a Layer fall outside the slot match; returns -1 when layer.id
    // is not among the matching ids.
    return order.filter { (this[it] as Layer?)?.slot == layer.slot }.indexOf(layer.id)
}

/**
 * Determines if the animation frame is loading or not.
 */
internal val Iterable<Layer>.isAnimationLoading get() = any { it.isAnimate && (it.isLoading) }
