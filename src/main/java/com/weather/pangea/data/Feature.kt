/*
 * Describes a feature that is identified by id and located by its geometry, whose bounds are read
 * from the geometry on each access. Equality and hashing use only the id, the time and the level
 * of detail, so features of the same concrete class that differ only in geometry, properties,
 * weight or expiry are equal.
 */
package com.weather.pangea.data

import com.weather.pangea.core.Identifiable
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.Geometry
import kotlinx.datetime.Instant

/**
 * A feature described by a [Geometry], an optional [DataTime] and a set of properties.
 */
sealed class Feature : Identifiable {
    abstract override val id: String
    abstract val time: DataTime?
    abstract val levelOfDetail: Double
    abstract val weight: Double
    abstract val geometry: Geometry
    abstract val properties: Map<String, Any?>
    abstract val expires: Instant?

    val bounds: GeoBounds get() = geometry.bounds

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        // An exact class match keeps features of different subclasses unequal even when their id,
        // time and level of detail match.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        other as Feature
        if (other.id != id) {
            return false
        }
        if (other.time != time) {
            return false
        }
        if (other.levelOfDetail != levelOfDetail) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (time?.hashCode() ?: 0)
        result = 31 * result + levelOfDetail.hashCode()
        return result
    }

    companion object
}
