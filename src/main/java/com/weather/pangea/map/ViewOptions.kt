package com.weather.pangea.map

import com.weather.pangea.core.Point
import com.weather.pangea.geography.GeoPoint

/**
 * Informative class for customizing a view.
 *
 * @property geoCenter The geographic center around which the map view will be offset.
 * @property zoomLevel The zoom level.
 * @property bearing The bearing.
 * @property pitch The pitch of the viewport.
 * @property origin The origin around which the map transformations are executed.
 * @property offset The offset of the viewport's geographic center.
 */
class ViewOptions(
    geoCenter: GeoPoint? = null,
    zoomLevel: Double? = null,
    bearing: Double? = null,
    pitch: Double? = null,
    origin: Point? = null,
    offset: Point? = null
) {
    /**
     * Changes this instance in place and returns it for chaining; no copy is made, so every holder
     * of this reference sees the change.
     */
    fun withGeoCenter(geoCenter: GeoPoint?): ViewOptions {
        this.geoCenter = geoCenter
        return this
    }

    fun withZoomLevel(zoomLevel: Double?): ViewOptions {
        this.zoomLevel = zoomLevel
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match rather than an instance check, so a subclass instance never equals a
        // plain ViewOptions.
        if (other?.javaClass != ViewOptions::class.java) return false
        other as ViewOptions
        if (geoCenter != other.geoCenter) return false
        if (zoomLevel != other.zoomLevel) return false
        if (bearing != other.bearing) return false
        if (pitch != other.pitch) return false
        if (origin != other.origin) return false
        if (offset != other.offset) return false
        return true
    }

    override fun hashCode(): Int {
        // Null fields hash as zero and are folded with the usual 31 multiplier, so two options
        // that are equal field by field give the same hash.
        var result = geoCenter?.hashCode() ?: 0
        result = 31 * result + (zoomLevel?.hashCode() ?: 0)
        result = 31 * result + (bearing?.hashCode() ?: 0)
        result = 31 * result + (pitch?.hashCode() ?: 0)
        result = 31 * result + (origin?.hashCode() ?: 0)
        result = 31 * result + (offset?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "ViewOptions(geoCenter=$geoCenter, zoomLevel=$zoomLevel, bearing=$bearing, " +
        "pitch=$pitch, origin=$origin, offset=$offset)"

    /**
     * Properties are declared after the methods but still start from the constructor arguments;
     * setters are private, so only the with-methods can change them after construction.
     */
    var geoCenter: GeoPoint? = geoCenter
        private set

    var zoomLevel: Double? = zoomLevel
        private set

    var bearing: Double? = bearing
        private set

    var pitch: Double? = pitch
        private set

    var origin: Point? = origin
        private set

    var offset: Point? = offset
        private set
}
