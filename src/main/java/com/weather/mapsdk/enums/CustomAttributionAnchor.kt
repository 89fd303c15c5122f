/*
 * Four public corner choices for a custom attribution, each mapped one-to-one onto the matching
 * Pangea Anchor.
 */
package com.weather.mapsdk.enums

import com.weather.pangea.visual.Anchor

enum class CustomAttributionAnchor(private val value: String) {
    TOP_LEFT("Top Left"),
    TOP_RIGHT("Top Right"),
    BOTTOM_LEFT("Bottom Left"),
    BOTTOM_RIGHT("Bottom Right");

    /**
     * The when covers every constant with no else branch, so adding a constant fails to compile
     * until it is mapped here.
     */
    internal fun toPangea(): Anchor {
        return when (this) {
            TOP_LEFT -> Anchor.TOP_LEFT
            TOP_RIGHT -> Anchor.TOP_RIGHT
            BOTTOM_LEFT -> Anchor.BOTTOM_LEFT
            BOTTOM_RIGHT -> Anchor.BOTTOM_RIGHT
        }
    }
}
