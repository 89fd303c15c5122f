package com.weather.pangea.visual

/**
 * A text font, named by its family.
 */
data class Font(val family: String)
