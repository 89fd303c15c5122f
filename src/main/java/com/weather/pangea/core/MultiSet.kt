package com.weather.pangea.core

/** Counts how many times each item was added and not yet removed. */
class MultiSet<T> {
    private val counts = mutableMapOf<T, Int>()

    /** Returns true when [item] was not held before. */
    fun add(item: T): Boolean = counts.merge(item, 1, Int::plus) == 1

    /** Returns true when the last count of [item] was removed. */
    fun remove(item: T): Boolean {
        val count = counts[item] ?: return false
        // The entry is dropped rather than kept at zero, so a later add returns true again.
        if (count > 1) counts[item] = count - 1 else counts.remove(item)
        return count == 1
    }
}
