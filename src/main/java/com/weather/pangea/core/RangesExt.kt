/*
 * Overlap helpers for double and int ranges.
 */
package com.weather.pangea.core

import kotlin.math.max
import kotlin.math.min

/**
 * Counts as overlapping when either range's start lies in the other.
 */
internal fun DoubleRange.intersects(other: DoubleRange): Boolean =
    other.contains(first) || contains(other.first)

internal infix fun IntRange.intersection(other: IntRange): IntRange? {
  val interStart = max(first, other.first)
  val interEnd = min(last, other.last)

  // E.g. 1..5 with 4..9 gives 4..5; disjoint ranges give null.
  return if (interStart <= interEnd) {
    IntRange(interStart, interEnd)
  } else {
    null
  }
}
