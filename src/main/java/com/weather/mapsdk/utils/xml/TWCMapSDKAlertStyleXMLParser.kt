/*
 * Reads a raw XML resource into alert styles. Each Style element nested in an Alert element
 * becomes one AlertStyle: fill color, priority and the code and name attributes come from the
 * Style, the category from its Alert, and everything else from AlertStyle.default. The result is
 * ordered by priority, highest first.
 */
package com.weather.mapsdk.utils.xml

import android.content.Context
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.pangea.visual.colorOfRgba
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.internal.toHexString
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

internal class TWCMapSDKAlertStyleXMLParser(private val context: Context) {

    /**
     * xml is a raw resource id. use closes the stream even when parsing throws, and
     * sortedByDescending is stable, so equal priorities keep document order.
     */
    fun loadAlertStyles(xml: Int): List<AlertStyle> {
        context.resources.openRawResource(xml).use {
            val docBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docBuilderFactory.newDocumentBuilder()
            val doc = docBuilder.parse(it)
            return parseStyles(doc).sortedByDescending(AlertStyle::sortKey)
        }
    }

    private fun parseStyles(document: Document): List<AlertStyle> {
        return document.elementCollectionByTagName("Alert").flatMap { element: Element ->
            val category = element.getAttribute("category")
            element.elementCollectionByTagName("Style").map { styleElement: Element ->
                AlertStyle(
                    fillEnabled = AlertStyle.default.fillEnabled,
                    fillColor = styleElement.getAttribute("fillColor").toColorOrNull() ?: AlertStyle.default.fillColor,
                    fillOpacity = AlertStyle.default.fillOpacity,
                    strokeEnabled = AlertStyle.default.strokeEnabled,
                    strokeColor = AlertStyle.default.strokeColor,
                    strokeOpacity = AlertStyle.default.strokeOpacity,
                    strokeThickness = AlertStyle.default.strokeThickness,
                    priority = styleElement.getAttribute("priority").toDoubleOrNull() ?: AlertStyle.default.priority,
                    category = TWCMapSDKAlertLayerType.fromCode("${category}_Alert")!!,
                    significance = styleElement.getAttribute("significance"),
                    countryCode = styleElement.getAttribute("countryCode"),
                    phenomena = styleElement.getAttribute("phenomena"),
                    sortKey = styleElement.getAttribute("priority").toDoubleOrNull() ?: AlertStyle.default.priority,
                    nameEn = styleElement.getAttribute("name_en"),
                    nameEs = styleElement.getAttribute("name_es"),
                )
            }
        }
    }
}

/**
 * getElementsByTagName matches all descendants in document order, not only direct children.
 */
internal fun Document.elementCollectionByTagName(tagName: String): List<Element> =
    getElementsByTagName(tagName).elements()

internal fun Element.elementCollectionByTagName(tagName: String): List<Element> =
    getElementsByTagName(tagName).elements()

/**
 * The cast relies on tag-name lookups returning only element nodes.
 */
private fun NodeList.elements(): List<Element> = (0 until length).map { item(it) as Element }

/**
 * Parses an "R,G,B" string into a 6-digit hex color, or null if it is malformed.
 */
internal fun String.toColorOrNull(): String? {
    val components = split(',')
    // Exactly three comma-separated integers are required, for example "255, 128, 0"; spaces
    // around each part are trimmed.
    if (components.size != 3) return null
    val r = components[0].trim().toIntOrNull() ?: return null
    val g = components[1].trim().toIntOrNull() ?: return null
    val b = components[2].trim().toIntOrNull() ?: return null
    val argb = colorOfRgba(r, g, b)
    // Only the last six hex digits are kept, dropping any leading alpha digits.
    return argb.toHexString().let { it.substring(it.length - 6) }
}
