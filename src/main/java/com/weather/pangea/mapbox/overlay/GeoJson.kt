/*
 * Turns an Overlay into one GeoJSON Feature string for Mapbox: a geometry object plus a flat
 * properties object holding the overlay's style, a type tag, its id, its sort index and any
 * per-type extras. createOverlay drives the output; createGeometry writes the coordinates through
 * fillPoint, fillLine and fillPolygon, which nest arrays one level each (point, line of points,
 * polygon of lines). The fillWithStyle overloads dispatch on the style's type and flatten its
 * fields into property keys. All helpers write into the same builder in turn, so call order fixes
 * field order.
 */
package com.weather.pangea.mapbox.overlay

import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.Geometry
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.geography.MultiGeoPolygon
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.CirclePath
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.LinePath
import com.weather.pangea.overlay.MultiCircleMarker
import com.weather.pangea.overlay.MultiCirclePath
import com.weather.pangea.overlay.MultiLinePath
import com.weather.pangea.overlay.MultiPolygonPath
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.PolygonPath
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.visual.Alignment
import com.weather.pangea.visual.Anchor
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.Font
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.LineStyle
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.Style
import com.weather.pangea.visual.TextStyle
import com.weather.pangea.visual.TRANSPARENT
import com.weather.pangea.visual.copy
import com.weather.pangea.visual.a
import com.weather.pangea.visual.r
import com.weather.pangea.visual.g
import com.weather.pangea.visual.b

/**
 * Stands in when a shape or text style has no stroke, so the blur, stroke colour, width and
 * opacity keys are still written, as transparent and zero-width.
 */
private val EMPTY_STROKE = StrokeStyle(TRANSPARENT, 0.0, 0.0)

/**
 * Stands in for a missing shape fill, so fillColor and fillOpacity are always present.
 */
private val EMPTY_FILL = FillStyle(TRANSPARENT, 0.0)

/**
 * Uses a fresh builder on each call, so the returned string holds exactly one Feature.
 */
internal fun Overlay.toMapbox(fonts: Map<Font, String>, defaultFontFamily: String): String {
    val dsl = JsonObjectDsl()
    dsl.createOverlay(this, fonts, defaultFontFamily)
    return dsl.create()
}

private fun JsonObjectDsl.createOverlay(overlay: Overlay, fonts: Map<Font, String>, defaultFontFamily: String) {
    with("type", "Feature")
    with("id", overlay.id)
    // The geometry and properties objects are opened and closed by hand on the shared builder, so
    // each start must be matched by its end before the next field is written.
    appendFieldName("geometry").appendStartObject()
    createGeometry(overlay.geometry)
    resultBuilder.appendEndObject().append(',')
    appendFieldName("properties").appendStartObject()
    // Circle markers pass blurByWidth as false, so their stroke blur is written raw; other
    // overlays get blur times stroke width, e.g. blur 0.5 and width 4 give 0.5 for a circle marker
    // but 2.0 for a polygon.
    val isCircleMarker = overlay is CircleMarker
    val isCircle = isCircleMarker || overlay is MultiCircleMarker
    fillWithStyle(overlay.style, fonts, defaultFontFamily, !isCircle)
    // This "type" sits inside properties and carries the overlay tag, unlike the Feature-level
    // "type" written above.
    with("type", overlay.getType())
    with("overlayId", overlay.id)
    with("sort", overlay.sortIndex)
    when (overlay) {
        is CircleMarker -> {
            with("radius", overlay.radius)
        }
        is MultiCircleMarker -> {
            with("radius", overlay.radius)
        }
        is TextMarker -> {
            // Written with escaping because the text is free-form and may hold quotes or other
            // characters JSON needs escaped.
            withEscaped("text", overlay.text)
        }
        is CirclePath,
        is ImageMarker,
        is LinePath,
        is MultiCirclePath,
        is MultiLinePath,
        is MultiPolygonPath,
        is PolygonPath -> { /* No additional properties */ }
    }
    resultBuilder.appendEndObject().append(',')
}

/**
 * Writes "type" and "coordinates" into the open geometry object; Point gives [lon,lat], MultiPoint
 * and LineString give [[lon,lat],...], Polygon adds one more level and MultiPolygon another.
 */
private fun JsonObjectDsl.createGeometry(geometry: Geometry) {
    when (geometry) {
        is GeoPoint -> {
            with("type", "Point")
            appendFieldName("coordinates").appendStartArray()
            fillPoint(arrayDsl, geometry)
            resultBuilder.appendEndArray().append(',')
        }
        is MultiGeoPoint -> {
            with("type", "MultiPoint")
            appendFieldName("coordinates").appendStartArray()
            for (point in geometry.points) {
                arrayDsl.resultBuilder.appendStartArray()
                fillPoint(arrayDsl, point)
                arrayDsl.resultBuilder.appendEndArray().append(',')
            }
            resultBuilder.appendEndArray().append(',')
        }
        is GeoLine -> {
            with("type", "LineString")
            appendFieldName("coordinates").appendStartArray()
            fillLine(arrayDsl, geometry)
            resultBuilder.appendEndArray().append(',')
        }
        is MultiGeoLine -> {
            with("type", "MultiLineString")
            appendFieldName("coordinates").appendStartArray()
            for (line in geometry.lines) {
                arrayDsl.resultBuilder.appendStartArray()
                fillLine(arrayDsl, line)
                arrayDsl.resultBuilder.appendEndArray().append(',')
            }
            resultBuilder.appendEndArray().append(',')
        }
        is GeoPolygon -> {
            with("type", "Polygon")
            appendFieldName("coordinates").appendStartArray()
            fillPolygon(arrayDsl, geometry)
            resultBuilder.appendEndArray().append(',')
        }
        is MultiGeoPolygon -> {
            with("type", "MultiPolygon")
            appendFieldName("coordinates").appendStartArray()
            for (polygon in geometry.polygons) {
                arrayDsl.resultBuilder.appendStartArray()
                fillPolygon(arrayDsl, polygon)
                arrayDsl.resultBuilder.appendEndArray().append(',')
            }
            resultBuilder.appendEndArray().append(',')
        }
        is GeoCircle -> {
            // Circles are written as their polygon approximation
            createGeometry(geometry.toGeoPolygon())
        }
    }
}

/**
 * Writes an image style's fields; the offset becomes a two-element [x, y] array.
 */
private fun JsonObjectDsl.fillWithStyle(style: ImageStyle) {
    with("image", style.source)
    with("rotation", style.rotation)
    with("opacity", style.opacity)
    appendFieldName("offset").appendStartArray()
    arrayDsl.append(style.offset.x)
    arrayDsl.append(style.offset.y)
    resultBuilder.appendEndArray().append(',')
    with("anchor", style.anchor.toMapbox())
    with("scale", style.scale)
}

private fun JsonObjectDsl.fillWithStyle(style: TextStyle, fonts: Map<Font, String>, defaultFontFamily: String) {
    // Text strokes fold opacity into the colour's alpha and, through the default, scale blur by
    // stroke width.
    fillWithStyle(style.stroke ?: EMPTY_STROKE, colorWithOpacity = true)
    style.background?.let { background ->
        with("image", background.source)
        with("opacity", background.opacity)
        // Adding the text rotation makes the background turn with the text.
        with("backgroundRotation", background.rotation + style.rotation)
        appendFieldName("backgroundOffset").appendStartArray()
        arrayDsl.append(background.offset.x)
        arrayDsl.append(background.offset.y)
        resultBuilder.appendEndArray().append(',')
        with("backgroundAnchor", background.anchor.toMapbox())
        with("scale", background.scale)
    }
    with("textSize", style.size)
    with("rotation", style.rotation)
    with("fillColor") { builder ->
        builder.appendColor(style.color.copy(alpha = style.color.a * style.opacity))
    }
    appendFieldName("offset").appendStartArray()
    // Dividing by the text size gives the offset in multiples of that size: offset (12, 6) at size
    // 24 becomes (0.5, 0.25).
    arrayDsl.append(style.offset.x / style.size)
    arrayDsl.append(style.offset.y / style.size)
    resultBuilder.appendEndArray().append(',')
    with("anchor", style.anchor.toMapbox())
    with("alignment", style.alignment.toMapbox())
    with("textMaxWidth", style.maximumWidth)
    with("letterSpacing", style.letterSpacing)
    appendFieldName("font").appendStartArray()
    // Falls back to the default family, then to a built-in font
    val fontName = fonts[style.font]
        ?: fonts[style.font.copy(defaultFontFamily)]
        ?: "Open Sans Regular"
    arrayDsl.append(fontName)
    resultBuilder.appendEndArray().append(',')
}

/**
 * Each point becomes its own [lon, lat] array inside the caller's open array.
 */
private fun fillLine(dsl: JsonArrayDsl, line: GeoLine) {
    for (point in line.points) {
        dsl.resultBuilder.appendStartArray()
        fillPoint(dsl, point)
        dsl.resultBuilder.appendEndArray().append(',')
    }
}

/**
 * Each ring becomes its own array of point arrays, giving the three levels of a Polygon.
 */
private fun fillPolygon(dsl: JsonArrayDsl, polygon: GeoPolygon) {
    for (line in polygon.lines) {
        dsl.resultBuilder.appendStartArray()
        fillLine(dsl, line)
        dsl.resultBuilder.appendEndArray().append(',')
    }
}

private fun fillPoint(dsl: JsonArrayDsl, point: GeoPoint) {
    // Longitude comes before latitude, the order GeoJSON positions use.
    dsl.append(point.longitude)
    dsl.append(point.latitude)
}

/**
 * Single and multi variants share one tag, so they differ in the output only by geometry type.
 */
private fun Overlay.getType(): String {
    return when (this) {
        is CircleMarker,
        is MultiCircleMarker -> "circle"
        is CirclePath,
        is MultiCirclePath -> "circlePath"
        is TextMarker -> "text"
        is ImageMarker -> "image"
        is LinePath,
        is MultiLinePath -> "line"
        is PolygonPath,
        is MultiPolygonPath -> "polygon"
    }
}

/**
 * Dispatches on style type; a ShapeStyle writes its stroke and then its fill, swapping in the
 * empty styles when either is null, and blurByWidth only affects that stroke.
 */
private fun JsonObjectDsl.fillWithStyle(
    style: Style,
    fonts: Map<Font, String>,
    defaultFontFamily: String,
    blurByWidth: Boolean
) {
    when (style) {
        is ShapeStyle -> {
            fillWithStyle(style.stroke ?: EMPTY_STROKE, blurByWidth)
            fillWithStyle(style.fill ?: EMPTY_FILL)
        }
        is TextStyle -> {
            fillWithStyle(style, fonts, defaultFontFamily)
        }
        is ImageStyle -> {
            fillWithStyle(style)
        }
        is LineStyle -> {
            fillWithStyle(style)
        }
    }
}

/**
 * The defaults scale blur by width and keep the colour's own alpha; strokeOpacity is written as a
 * separate field either way.
 */
private fun JsonObjectDsl.fillWithStyle(
    style: StrokeStyle,
    blurByWidth: Boolean = true,
    colorWithOpacity: Boolean = false
) {
    val blur = if (blurByWidth) style.blur * style.width else style.blur
    val color = if (colorWithOpacity) style.color.copy(alpha = style.color.a * style.opacity) else style.color

    with("blur", blur)
    with("strokeColor") { builder ->
        builder.appendColor(color)
    }
    with("strokeWidth", style.width)
    with("strokeOpacity", style.opacity)
}

private fun JsonObjectDsl.fillWithStyle(style: FillStyle) {
    with("fillColor") { builder ->
        builder.appendColor(style.color)
    }
    with("fillOpacity", style.opacity)
    // The pattern key is left out entirely when the fill has none.
    if (style.pattern != null) {
        with("fillPattern", style.pattern)
    }
}

private fun JsonObjectDsl.fillWithStyle(style: LineStyle) {
    with("strokeColor") { builder ->
        builder.appendColor(style.color)
    }
    with("strokeOpacity", style.opacity)
    with("strokeWidth", style.width)
    // Line blur is always scaled by width here, whatever the circle flag was.
    with("blur", style.blur * style.width)
    // Writes the join constant's name in lower case.
    with("lineJoin", style.join.name.lowercase())
    with("lineOffset", style.offset)
    with("linePattern", style.pattern)
}

/**
 * Writes a quoted CSS-style rgba string from the color's channel values, with alpha as a 0–1
 * fraction.
 */
private fun StringBuilder.appendColor(color: Int) {
    append("\"rgba(")
    append(color.r)
    append(',')
    append(color.g)
    append(',')
    append(color.b)
    append(",")
    append(color.a)
    append(")\"")
}

/**
 * Compound anchors become hyphenated names, e.g. TOP_LEFT gives "top-left".
 */
internal fun Anchor.toMapbox() =
    when (this) {
        Anchor.CENTER -> "center"
        Anchor.LEFT -> "left"
        Anchor.RIGHT -> "right"
        Anchor.TOP -> "top"
        Anchor.TOP_LEFT -> "top-left"
        Anchor.TOP_RIGHT -> "top-right"
        Anchor.BOTTOM -> "bottom"
        Anchor.BOTTOM_LEFT -> "bottom-left"
        Anchor.BOTTOM_RIGHT -> "bottom-right"
    }

internal fun Alignment.toMapbox() =
    when (this) {
        Alignment.LEFT -> "left"
        Alignment.RIGHT -> "right"
        Alignment.CENTER -> "center"
    }
