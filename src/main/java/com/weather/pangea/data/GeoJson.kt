/*
 * Reads a GeoJSON FeatureCollection from a stream into a set of features, and turns parse failures
 * into a failed Result. The public parseGeoJson streams the top-level object and hands the
 * features array to parseFeatures. That function converts each element to plain maps and lists
 * with toPrimitive and builds one Feature per entry through toFeature. toFeature reads the type,
 * geometry, id and properties fields and lets the caller's addOptions callback adjust or veto the
 * feature. createFeature then picks a feature class from the geometry type and converts the
 * coordinates through the nested toGeoPoint, toGeoLine, toGeoPolygon and multi helpers, whose
 * validation failures are JsonExceptions caught only at the top.
 */
package com.weather.pangea.data

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.InputStream
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.geography.MultiGeoPolygon
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Given a json input stream converts the content into a set of [Feature] objects.
 *
 * The [addOptions] function is called for each feature with its [FeatureOptions], the raw
 * feature object and its properties. It can configure the options, e.g. set a custom id.
 * If it returns `false`, this feature will not be created.
 *
 * This method will check [isCancelled] when parsing each [Feature] and if true will throw a
 * [CancellationException]
 *
 * The returned result fails with a [JsonException] if the GeoJSON is invalid, or with an
 * [IOException] if the stream could not be read.
 */
internal fun parseGeoJson(
    json: InputStream,
    isCancelled: () -> Boolean,
    addOptions: (FeatureOptions, Map<String, Any?>, Map<String, Any?>) -> Boolean,
): Result<Set<Feature>> = try {
    // Only JsonException and IOException become failures; a CancellationException from
    // isCancelled, and any other exception, propagates to the caller.
    streamingParseJsonObject(json).parseGeoJson(isCancelled, addOptions)
} catch (e: JsonException) {
    Result.failure(e)
} catch (e: IOException) {
    Result.failure(e)
}

private val defaultAddOptions: (FeatureOptions, Map<String, Any?>, Map<String, Any?>) -> Boolean =
    { _, _, _ -> true }

/**
 * Walks the top-level members in stream order and calls skip on keys other than type and features;
 * if features appears more than once, the last one wins.
 */
private fun JsonStreamingObject.parseGeoJson(
    isCancelled: () -> Boolean,
    addOptions: (FeatureOptions, Map<String, Any?>, Map<String, Any?>) -> Boolean,
): Result<Set<Feature>> {
    var invalidCollectionType = true
    var features: Set<Feature>? = null
    forEach { (name, value) ->
        when (name) {
            "type" -> {
                // The type is checked as soon as it is seen, but a features member that comes
                // before it in the stream has already been parsed in full.
                invalidCollectionType =
                    !(value is JsonString && value.value == "FeatureCollection")
                if (invalidCollectionType) {
                    throw JsonException(
                        "Invalid GeoJSON, invalid type for the collection: $value"
                    )
                }
            }
            "features" -> {
                features = value.parseFeatures(isCancelled, addOptions)
            }
            else -> {
                value.skip()
            }

        }
    }
    // This is still true here only when no type member was present, since a wrong type already
    // threw inside the loop.
    if (invalidCollectionType) {
        throw JsonException(
            "Invalid GeoJSON, type parameter is missing for the collection"
        )
    }

    return if (features == null) {
        throw JsonException(
            "Invalid GeoJSON, feature collection did not have features property"
        )
    } else {
        // The !! is needed because features is a local var captured and assigned in the lambda,
        // which blocks a smart cast.
        Result.success(features!!)
    }
}

/**
 * Returns a HashSet, so features that are equal collapse into one entry, and entries for which
 * toFeature returns null are dropped by mapNotNull.
 */
private fun JsonStreamingElement.parseFeatures(
    isCancelled: () -> Boolean,
    addOptions: (FeatureOptions, Map<String, Any?>, Map<String, Any?>) -> Boolean,
): Set<Feature> {
    val features = this as? JsonStreamingArray ?: throw JsonException(
        "Invalid GeoJSON, invalid features for the collection"
    )
    return features.mapNotNull { feature ->
        if (isCancelled()) {
            throw CancellationException("Cancelled while parsing features")
        }
        // toPrimitive builds the whole feature as nested maps and lists; the cast to String keys
        // holds because object members are associated by their String names.
        val geoJsonFeature = when (val geoJson = feature.toPrimitive()) {
            is Map<*, *> -> geoJson as Map<String, Any?>
            else -> throw JsonException("Invalid GeoJSON, feature was not an object: $geoJson")
        }
        // Will throw for invalid features
        geoJsonFeature.toFeature(addOptions)
    }.toHashSet()
}

/**
 * Distinguishes three failures: a missing type key, a null type, and a non-string type such as 5.
 */
private fun Map<String, Any?>.featureTypeOf(): String = when {
    !containsKey("type") -> {
        throw JsonException("Field, type, not found")
    }
    else -> this["type"] ?: throw JsonException("Field, type, is null")
} as? String ?: throw JsonException(
    "Field, type is not of type, String: ${this["type"]}"
)

/**
 * Returns null when there is no geometry or addOptions rejects the feature. addOptions runs before
 * the geometry type and coordinates are checked, so a rejected feature with malformed geometry
 * never throws.
 */
private fun Map<String, Any?>.toFeature(
    addOptions: (FeatureOptions, Map<String, Any?>, Map<String, Any?>) -> Boolean,
): Feature? {
    if (featureTypeOf() != "Feature") {
        throw JsonException("Feature type, ${featureTypeOf()}, was not Feature")
    }

    // A null or absent geometry drops the feature instead of failing the parse, while a non-object
    // geometry throws in geometryOf.
    val geometry = geometryOf() ?: return null

    val options = FeatureOptions().also {
        // The id is set before addOptions runs, so the callback sees it and may replace it.
        idOf()?.let { id -> it.id = id }
    }
    // The callback receives the raw feature map and its properties, or an empty map when
    // properties are null or absent.
    if (!addOptions(options, this, propertiesOf() ?: emptyMap())) {
        return null
    }
    val properties = propertiesOf() ?: emptyMap()
    return geometry.createFeature(properties, options)
}

/**
 * Null or absent properties yield null, and any non-object value such as a list throws; only the
 * value's type is checked, not its keys.
 */
private fun Map<String, Any?>.propertiesOf(): Map<String, Any?>? {
    val possibleProperties = this["properties"]
    if (possibleProperties != null && possibleProperties !is Map<*, *>) {
        throw JsonException(
            "Field, properties is not of type, Map:  ${this["properties"]}"
        )
    }
    @Suppress("UNCHECKED_CAST")
    return possibleProperties as Map<String, Any?>?
}

private fun Map<String, Any?>.geometryOf(): Map<String, Any?>? {
    val possibleGeometry = this["geometry"]
    if (possibleGeometry != null && possibleGeometry !is Map<*, *>) {
        throw JsonException(
            "Field, geometry is not of type, Map:  ${this["geometry"]}"
        )
    }
    @Suppress("UNCHECKED_CAST")
    return possibleGeometry as Map<String, Any?>?
}

/**
 * Only string ids are accepted, so a numeric id such as 7 throws rather than being converted.
 */
private fun Map<String, Any?>.idOf(): String? {
    val possibleId = this["id"]
    if (possibleId != null && possibleId !is String) {
        throw JsonException(
            "Field, id is not of type, String:  ${this["id"]}"
        )
    }
    @Suppress("UNCHECKED_CAST")
    return possibleId as String?
}

private fun Map<String, Any?>.geometryTypeOf(): String = when {
    !containsKey("type") -> {
        throw JsonException("Field, type, not found")
    }
    else -> this["type"] ?: throw JsonException("Field, type, is null")
} as? String ?: throw JsonException(
    "Field, type is not of type, String: ${this["type"]}"
)

/**
 * Separates a missing coordinates key from an explicit null; any non-null value is returned as is
 * for the converters to validate.
 */
private fun Map<String, Any?>.coordinatesOf(): Any = when {
    !containsKey("coordinates") -> {
        throw JsonException("Field, coordinates, not found")
    }
    else -> this["coordinates"] ?: throw JsonException("Field, coordinates, is null")
}

private fun Map<String, Any?>.createFeature(
    properties: Map<String, Any?>,
    options: FeatureOptions,
): Feature {
    // Each branch converts the coordinates with the helper for that nesting depth, and any other
    // type name, e.g. GeometryCollection, throws.
    return when (geometryTypeOf()) {
        "MultiPolygon" -> {
            //coordinates: (array)[(array)[(array)[(array)[x, y]]]]
            MultiPolygonFeature(
                coordinates = coordinatesOf().toMultiGeoPolygon(),
                properties = properties,
                options = options,
            )
        }
        "MultiPoint" -> {
            //coordinates: (array)[(array)[x, y]]
            MultiPointFeature(
                coordinates = coordinatesOf().toMultiPoint(),
                properties = properties,
                options = options,
            )
        }
        "MultiLineString" -> {
            //coordinates:  (array)[(array)[(array)[x, y]]]
            MultiLineFeature(
                coordinates = coordinatesOf().toMultiGeoLine(),
                properties = properties,
                options = options,
            )
        }
        "Point" -> {
            //coordinates: (array)[x, y]
            PointFeature(
                coordinates = coordinatesOf().toGeoPoint(),
                properties = properties,
                options = options,
            )
        }
        "Polygon" -> {
            //coordinates: (array)[(array)(x,y)*]
            PolygonFeature(
                coordinates = coordinatesOf().toGeoPolygon(),
                properties = properties,
                options = options,
            )
        }
        "LineString" -> {
            //coordinates: (array)[(array)[x, y]]
            LineFeature(
                coordinates = coordinatesOf().toGeoLine(),
                properties = properties,
                options = options,
            )
        }
        else -> throw JsonException("Unknown geometry type, ${geometryTypeOf()}")
    }
}

/**
 * Expects exactly [longitude, latitude]; a position with altitude such as [10, 20, 5] throws with
 * wrong number of values 3.
 */
private fun Any?.toGeoPoint(): GeoPoint {
    val points = when {
        this == null -> {
            throw JsonException("Point is null")
        }
        this is List<*> -> this
        else -> throw JsonException("Point is not an array, $this")
    }
    if (points.size != 2) {
        throw JsonException("Point has wrong number of values: ${points.size}")
    }
    val longitude = points[0] as? Number
        ?: throw JsonException("Longitude was not a number: ${points[0]}")
    val latitude = points[1] as? Number
        ?: throw JsonException("Latitude was not a number: ${points[1]}")

    return GeoPoint(
        longitude = longitude.toDouble(),
        latitude = latitude.toDouble().also {
            // Only latitude is range checked, so 95 throws, while longitude is passed through
            // unchanged.
            if (it !in LATITUDE_RANGE) {
                throw JsonException("Latitude is invalid, $it")
            }
        }
    )
}

/**
 * Requires a non-empty array and converts each entry with toGeoPoint, so a null entry fails with
 * Point is null.
 */
private fun Any?.toPoints(): List<GeoPoint> {
    val elements = when {
        this is List<*> -> this
        else -> throw JsonException("Points are not an array: $this")
    }

    if (elements.isEmpty()) {
        throw JsonException("Must contain at least one point")
    }
    return elements.map {
        it.toGeoPoint()
    }
}

private fun Any?.toMultiPoint(): MultiGeoPoint {
    return MultiGeoPoint(toPoints())
}

private fun Any?.toGeoLine(): GeoLine {
    val points = when {
        this == null -> {
            throw JsonException("Line is null")
        }
        else -> toPoints()
    }
    // A line needs two positions, so [[0, 0]] throws here even though toPoints accepted it.
    if (points.size < 2) {
        throw JsonException("LineString did not contain at least two points")
    }
    return GeoLine(points)
}

/**
 * Requires a non-empty array of lines, each validated by toGeoLine.
 */
private fun Any?.toLines(): List<GeoLine> {
    val elements = when {
        this is List<*> -> this
        else -> throw JsonException("Lines are not an array: $this")
    }

    if (elements.isEmpty()) {
        throw JsonException("Must contain at least one line")
    }
    return elements.map {
        it.toGeoLine()
    }
}

private fun Any?.toMultiGeoLine(): MultiGeoLine {
    return MultiGeoLine(toLines())
}

private fun Any?.toGeoPolygon(): GeoPolygon {
    val geoLines = when {
        this == null -> {
            throw JsonException("Polygon is null")
        }
        else -> toLines()
    }

    // Each ring needs at least four positions and must pass GeoLine.isClosed, so a triangle needs
    // four positions, e.g. [[0,0],[1,0],[0,1],[0,0]]; the size is checked before closure.
    geoLines.forEach {
        if (it.points.size < 4) {
            throw JsonException(
                "Polygon ring does not contain 4 points: $it"
            )
        }
        if (!it.isClosed) {
            throw JsonException(
                "Polygon ring is not closed: $it"
            )
        }
    }

    return GeoPolygon(geoLines)
}

private fun Any?.toMultiGeoPolygon(): MultiGeoPolygon {
    // Requires a non-empty array whose entries are each a polygon's ring list, validated by
    // toGeoPolygon.
    val polygons = this as? List<*>
        ?: throw JsonException("Polygons are not an array: $this")

    if (polygons.isEmpty()) {
        throw JsonException("Must contain at least one Polygon: $this")
    }
    return MultiGeoPolygon(
        polygons.map {
            it.toGeoPolygon()
        }
    )
}

/**
 * Latitude bounds in degrees, used by toGeoPoint.
 */
private val LATITUDE_RANGE = DoubleRange(-90.0, 90.0)
