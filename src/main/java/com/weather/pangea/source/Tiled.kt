/*
 * Lets a source find the Tileset for a time, or null.
 */
package com.weather.pangea.source

import kotlinx.datetime.Instant

interface Tiled {
    fun findTileset(time: Instant): Tileset?
}
