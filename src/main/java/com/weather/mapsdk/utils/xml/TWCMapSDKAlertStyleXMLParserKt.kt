@file:JvmName("TWCMapSDKAlertStyleXMLParserKt")

package com.weather.mapsdk.utils.xml

import com.weather.pangea.visual.colorOfRgba
import okhttp3.internal.toHexString
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

internal fun Document.elementCollectionByTagName(tagName: String): List<Element> =
    getElementsByTagName(tagName).elements()

internal fun Element.elementCollectionByTagName(tagName: String): List<Element> =
    getElementsByTagName(tagName).elements()

private fun NodeList.elements(): List<Element> = (0 until length).map { item(it) as Element }

/**
 * Parses an "R,G,B" string into a 6-digit hex color, or null if it is malformed.
 */
internal fun String.toColorOrNull(): String? {
    // Example: "255, 128, 0" gives "FF8000" (case follows toHexString); any count other than three
    // parts, or a non-integer part, gives null.
    val components = split(',')
    if (components.size != 3) return null
    val r = components[0].trim().toIntOrNull() ?: return null
    val g = components[1].trim().toIntOrNull() ?: return null
    val b = components[2].trim().toIntOrNull() ?: return null
    val argb = colorOfRgba(r, g, b)
    // The last six hex digits drop the alpha byte and keep RGB only.
    return argb.toHexString().let { it.substring(it.length - 6) }
}
