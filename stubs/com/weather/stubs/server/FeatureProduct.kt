// Stand-in for a product of the vector feature API (product info and GeoJSON feature tiles) and,
// for alert features, of the alert detail service. Part of the DataServer stand-in.
package com.weather.stubs.server

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The features of the GeoJSON FeatureCollection [geoJson]. A feature's time is its `validTime`
 * property (epoch ms); one without it is current at every time. A feature whose `expireTimeUTC`
 * (epoch s) has passed on the server's clock is no longer served.
 */
class FeatureProduct(private val key: String, geoJson: String) {
    private val features = Json.parseToJsonElement(geoJson).jsonObject.getValue("features").jsonArray.map { it.jsonObject }

    private val JsonObject.properties get() = this["properties"] as? JsonObject ?: JsonObject(emptyMap())

    private fun JsonObject.long(name: String) = (properties[name] as? JsonPrimitive)?.longOrNull

    private fun live(now: Long) = features.filter { feature -> feature.long("expireTimeUTC")?.let { it * 1000 > now } ?: true }

    /**
     * Product info: the time tokens (epoch ms) of the live features, newest first, with the clock's
     * minute when some feature has no time of its own; with [meta], the key zoom levels and the
     * property names that the features carry.
     */
    internal fun info(now: Long, meta: Boolean, featuresUrl: String, detailsUrl: String): JsonObject {
        val live = live(now)
        val times = live.map { it.long("validTime") ?: (now / 60_000 * 60_000) }.distinct().sortedDescending()
        return buildJsonObject {
            put("featuresUrl", featuresUrl)
            put("detailsUrl", detailsUrl)
            putJsonArray("subdomains") { add("127.0.0.1") }
            putJsonObject("products") {
                putJsonObject(key) {
                    putJsonArray("time") { times.forEach { add(it.toString()) } }
                    if (meta) putJsonObject("meta") {
                        putJsonArray("pyramid") { PYRAMID.forEach { add(it) } }
                        putJsonArray("properties") { features.flatMap { it.properties.keys }.distinct().forEach { add(it) } }
                    }
                }
            }
        }
    }

    /**
     * The live features that touch WMTS tile [x],[y],[z] and are valid in the time token
     * `[runtime/]start[-end][:iteration]` (epoch ms), as a FeatureCollection.
     */
    internal fun tile(now: Long, x: Int, y: Int, z: Int, time: String): JsonObject {
        val span = time.substringBefore(':').substringAfter('/').split('-').map { it.toLong() }
        val times = span.first()..span.last()
        val n = 1 shl z
        fun latitude(row: Int) = atan(sinh(PI * (1 - 2.0 * row / n))) * 180 / PI
        val west = x * 360.0 / n - 180
        val east = (x + 1) * 360.0 / n - 180
        val north = latitude(y)
        val south = latitude(y + 1)
        val selected = live(now).filter { feature ->
            val validTime = feature.long("validTime")
            val positions = feature["geometry"]?.positions().orEmpty().mapNotNull { position ->
                position.map { (it as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null }
            }.toList()
            (validTime == null || validTime in times) && positions.isNotEmpty() &&
                positions.minOf { it[0] } <= east && positions.maxOf { it[0] } >= west &&
                positions.minOf { it[1] } <= north && positions.maxOf { it[1] } >= south
        }
        return buildJsonObject {
            put("type", "FeatureCollection")
            put("features", JsonArray(selected))
        }
    }

    /** The coordinate pairs of a GeoJSON geometry of any type. */
    private fun JsonElement.positions(): Sequence<JsonArray> = when (this) {
        is JsonArray -> if (firstOrNull() is JsonPrimitive) sequenceOf(this) else asSequence().flatMap { it.positions() }
        is JsonObject -> (this["coordinates"] ?: this["geometries"])?.positions().orEmpty()
        else -> emptySequence()
    }

    /**
     * The alert detail of the feature whose `detailKey` is [alertId]: its own properties, with
     * `texts` built from its `description` in [language] when it has no `texts` of its own.
     */
    internal fun alertDetail(alertId: String, language: String): JsonObject? {
        val properties = features.map { it.properties }.find { (it["detailKey"] as? JsonPrimitive)?.content == alertId } ?: return null
        return buildJsonObject {
            putJsonObject("alertDetail") {
                properties.forEach { (name, value) -> put(name, value) }
                if ("texts" !in properties) putJsonArray("texts") {
                    addJsonObject {
                        put("languageCode", language)
                        properties["description"]?.let { put("description", it) }
                    }
                }
            }
        }
    }

    private companion object {
        /** The zoom levels at which the API keys its feature tiles. */
        val PYRAMID = listOf(0, 3, 6, 9)
    }
}
