package com.weather.pangea.data

import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException

class GeoJsonTest {
    /**
     * Parsing returns a Result, and addOptions returns whether to keep the feature.
     */
    private fun parse(json: String, isCancelled: () -> Boolean = { false }, addOptions: (FeatureOptions, Map<String, Any?>, Map<String, Any?>) -> Boolean = { _, _, _ -> true }) =
        parseGeoJson(json.byteInputStream(), isCancelled, addOptions)

    private val ring = "[[0,0],[1,0],[1,1],[0,0]]"

    @Test
    fun parsesEveryGeometryKindWithPropertiesAndOptions() {
        val json = """{"type":"FeatureCollection","bbox":[0,0,1,1],"features":[
            {"type":"Feature","id":"p","geometry":{"type":"Point","coordinates":[10.5,20]},
             "properties":{"name":"a","n":3,"big":3000000000,"f":1.5,"ok":true,"none":null,"list":[1,2],"obj":{"k":"v"}}},
            {"type":"Feature","id":"l","geometry":{"type":"LineString","coordinates":[[170,0],[-170,1]]},"properties":null},
            {"type":"Feature","id":"pg","geometry":{"type":"Polygon","coordinates":[$ring]}},
            {"type":"Feature","id":"mp","geometry":{"type":"MultiPoint","coordinates":[[0,0],[2,2]]},"properties":{}},
            {"type":"Feature","id":"ml","geometry":{"type":"MultiLineString","coordinates":[[[0,0],[1,1]],[[2,2],[3,3]]]}},
            {"type":"Feature","id":"mpg","geometry":{"type":"MultiPolygon","coordinates":[[$ring],[$ring]]}},
            {"type":"Feature","id":"none","geometry":null},
            {"type":"Feature","id":"skip","geometry":{"type":"Point","coordinates":[0,0]}},
            {"type":"Feature","geometry":{"type":"Point","coordinates":[5,5]},"properties":{"weight":2.5}}
        ]}"""
        // The callback is skipped for null geometry, and it is called for an id-less feature with
        // a null id.
        val seen = mutableListOf<String?>()
        val features = parse(json) { options, feature, properties ->
            seen += options.id
            assertEquals(options.id, feature["id"])
            options.weight = properties["weight"] as? Double ?: 1.0
            // Returning false drops the feature, so 9 inputs give 7 features without "none" and
            // "skip".
            options.id != "skip"
        }.getOrThrow().associateBy { it.id }

        assertEquals(listOf("p", "l", "pg", "mp", "ml", "mpg", "skip", null), seen)
        assertEquals(7, features.size)
        val point = features.getValue("p") as PointFeature
        assertEquals(GeoPoint(10.5, 20.0), point.geometry)
        // Whole numbers that fit an Int stay Int and larger ones become Long. Arrays become lists,
        // objects become maps, and null values are kept.
        assertEquals(
            mapOf("name" to "a", "n" to 3, "big" to 3000000000L, "f" to 1.5, "ok" to true, "none" to null,
                "list" to listOf(1, 2), "obj" to mapOf("k" to "v")),
            point.properties
        )
        assertEquals(1.0, point.weight, 0.0)
        val line = features.getValue("l") as LineFeature
        assertEquals(GeoLine(listOf(GeoPoint(170.0, 0.0), GeoPoint(-170.0, 1.0))), line.geometry)
        // Null properties become an empty map.
        assertEquals(emptyMap<String, Any?>(), line.properties)
        // A line over the antimeridian is bounded the short way round.
        assertEquals(170.0, line.bounds.west, 0.0)
        assertEquals(190.0, line.bounds.east, 0.0)
        // The closing point of a ring is kept, giving four points.
        assertEquals(4, (features.getValue("pg") as PolygonFeature).geometry.lines.single().points.size)
        assertEquals(2, (features.getValue("mp") as MultiPointFeature).geometry.points.size)
        assertEquals(2, (features.getValue("ml") as MultiLineFeature).geometry.lines.size)
        assertEquals(2, (features.getValue("mpg") as MultiPolygonFeature).geometry.polygons.size)
        // An id-less feature gets an id starting with "point-feature-" after the callback has run.
        val generated = features.values.single { it.id.startsWith("point-feature-") }
        assertEquals(2.5, generated.weight, 0.0)
    }

    @Test
    fun cancellationStopsParsing() {
        var checks = 0
        val json = """{"type":"FeatureCollection","features":[
            {"type":"Feature","geometry":{"type":"Point","coordinates":[0,0]}},
            {"type":"Feature","geometry":{"type":"Point","coordinates":[1,1]}}]}"""
        try {
            // Cancellation is checked per feature and thrown rather than returned in the Result.
            // The second check stops it.
            parse(json, isCancelled = { ++checks > 1 })
            fail("Expected a cancellation")
        } catch (e: CancellationException) {
            assertEquals(2, checks)
        }
    }

    @Test
    fun invalidGeoJsonFailsWithJsonException() {
        fun feature(geometry: String) = """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":$geometry}]}"""
        // Covers a wrong root type, a missing or non-array features value, a feature of the wrong
        // type, a numeric id, three coordinates, latitude 91, a text coordinate, a one-point line,
        // an unclosed ring, a three-point ring, an empty multipolygon, an unknown type, missing
        // coordinates and malformed JSON.
        listOf(
            """{"type":"Feature","features":[]}""",
            """{"features":[]}""",
            """{"type":"FeatureCollection"}""",
            """{"type":"FeatureCollection","features":{}}""",
            """{"type":"FeatureCollection","features":[{"type":"Other"}]}""",
            """{"type":"FeatureCollection","features":[{"type":"Feature","id":7,"geometry":{"type":"Point","coordinates":[0,0]}}]}""",
            feature("""{"type":"Point","coordinates":[0,0,0]}"""),
            feature("""{"type":"Point","coordinates":[0,91]}"""),
            feature("""{"type":"Point","coordinates":["a",0]}"""),
            feature("""{"type":"LineString","coordinates":[[0,0]]}"""),
            feature("""{"type":"Polygon","coordinates":[[[0,0],[1,0],[1,1],[0,1]]]}"""),
            feature("""{"type":"Polygon","coordinates":[[[0,0],[1,0],[0,0]]]}"""),
            feature("""{"type":"MultiPolygon","coordinates":[]}"""),
            feature("""{"type":"Circle","coordinates":[0,0]}"""),
            feature("""{"type":"Point"}"""),
            """{"type": ]""",
        ).forEach { json ->
            val failure = parse(json).exceptionOrNull()
            assertTrue("$json gave $failure", failure is JsonException)
        }
    }

    @Test
    fun unreadableStreamFailsWithIOException() {
        val broken = object : InputStream() {
            override fun read(): Int = throw IOException("gone")
        }
        // Read failures stay plain IOExceptions, so they can be told apart from bad content.
        val failure = parseGeoJson(broken, { false }, { _, _, _ -> true }).exceptionOrNull()
        assertTrue("$failure", failure is IOException && failure !is JsonException)
    }

    @Test
    fun skippingAValueAlreadyReadLeavesTheRestOfTheStream() {
        val json = streamingParseJsonObject("""{"a":[1,{"b":2}],"o":{"c":3},"n":4}""".byteInputStream())
        // skip() after a value has been read leaves the stream at the next member.
        val read = json.map { (name, value) -> (name to value.toPrimitive()).also { value.skip() } }
        assertEquals(listOf("a" to listOf(1, mapOf("b" to 2)), "o" to mapOf("c" to 3), "n" to 4), read)
    }
}
