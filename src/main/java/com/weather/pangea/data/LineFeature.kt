/*
 * Holds a feature whose geometry is a single GeoLine, along with its properties, id, expiry, data
 * time, weight and level of detail.
 */
package com.weather.pangea.data

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoLine
import kotlinx.datetime.Instant

data class LineFeature(
    override val geometry: GeoLine,
    override val properties: Map<String, Any?>,
    override val id: String,
    override val expires: Instant?,
    override val time: DataTime?,
    override val weight: Double,
    override val levelOfDetail: Double
) : Feature() {
    /**
     * Unpacks FeatureOptions into the primary constructor; a null options.id is replaced by an id
     * from nextId with the "line-feature" prefix.
     */
    constructor(coordinates: GeoLine, properties: Map<String, Any?>, options: FeatureOptions) : this(
        coordinates,
        properties,
        options.id ?: nextId("line-feature"),
        options.expires,
        options.time,
        options.weight,
        options.levelOfDetail
    )

    /**
     * Equality and hashing go to Feature rather than the data-class versions built from these
     * fields.
     */
    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()
}
