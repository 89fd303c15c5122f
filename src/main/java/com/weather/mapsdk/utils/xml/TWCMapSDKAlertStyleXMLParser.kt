package com.weather.mapsdk.utils.xml

import android.content.Context
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

internal class TWCMapSDKAlertStyleXMLParser(private val context: Context) {

    fun loadAlertStyles(xml: Int): List<AlertStyle> {
        context.resources.openRawResource(xml).use {
            val docBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docBuilderFactory.newDocumentBuilder()
            // Parses the whole raw resource; the stream is closed by use even if parsing throws.
            val doc = docBuilder.parse(it)
            // Highest sortKey comes first; the sort is stable, so equal keys keep document order.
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
