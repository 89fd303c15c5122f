/*
 * Models a polygon-shaped feature: a GeoPolygon geometry with a property map, an id, optional
 * expiry and data time, and weight and level-of-detail values. The secondary constructor takes
 * these from FeatureOptions, and equality and hashing are left to Feature.
 */
package com.weather.pangea.data

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoPolygon
import kotlinx.datetime.Instant

class PolygonFeature(
    override val geometry: GeoPolygon,
    override val properties: Map<String, Any?>,
    override val id: String,
    override val expires: Instant?,
    override val time: DataTime?,
    override val weight: Double,
    override val levelOfDetail: Double,
) : Feature() {
    /**
     * When options.id is null, the id comes from nextId with the "polygon-feature" prefix.
     */
    constructor(
        coordinates: GeoPolygon,
        properties: Map<String, Any?>,
        options: FeatureOptions,
    ) : this(
        geometry = coordinates,
        properties = properties,
        id = options.id ?: nextId("polygon-feature"),
        expires = options.expires,
        time = options.time,
        weight = options.weight,
        levelOfDetail = options.levelOfDetail,
    )

    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()

    override fun toString(): String =
        "PolygonFeature(geometry=$geometry, properties=$properties, id=$id, expires=$expires, time=$time, " +
            "weight=$weight, levelOfDetail=$levelOfDetail)"
}
