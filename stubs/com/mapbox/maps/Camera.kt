// Stand-in for the Mapbox Maps SDK (it draws nothing): camera, bounds, screen and tile records.
package com.mapbox.maps

import com.mapbox.bindgen.Value
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point

class CameraOptions private constructor(
    val center: Point?, val zoom: Double?, val bearing: Double?, val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, zoom, bearing, pitch)
    }
}

data class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

fun CameraState.toCameraOptions(): CameraOptions =
    CameraOptions.Builder().center(center).zoom(zoom).bearing(bearing).pitch(pitch).build()

data class CameraBounds(val minZoom: Double, val maxZoom: Double, val minPitch: Double, val maxPitch: Double)

class CameraBoundsOptions private constructor(
    val bounds: CoordinateBounds?, val minZoom: Double?, val maxZoom: Double?, val minPitch: Double?, val maxPitch: Double?
) {
    class Builder {
        private var bounds: CoordinateBounds? = null
        private var minZoom: Double? = null
        private var maxZoom: Double? = null
        private var minPitch: Double? = null
        private var maxPitch: Double? = null
        fun bounds(bounds: CoordinateBounds?) = apply { this.bounds = bounds }
        fun minZoom(minZoom: Double?) = apply { this.minZoom = minZoom }
        fun maxZoom(maxZoom: Double?) = apply { this.maxZoom = maxZoom }
        fun minPitch(minPitch: Double?) = apply { this.minPitch = minPitch }
        fun maxPitch(maxPitch: Double?) = apply { this.maxPitch = maxPitch }
        fun build() = CameraBoundsOptions(bounds, minZoom, maxZoom, minPitch, maxPitch)
    }
}

data class CoordinateBounds(val southwest: Point, val northeast: Point, val infiniteBounds: Boolean = false)

data class CoordinateBoundsZoom(val bounds: CoordinateBounds)

/** HEIGHT_ONLY keeps the world filling the view vertically and lets it wrap horizontally. */
enum class ConstrainMode { HEIGHT_ONLY }

data class ScreenCoordinate(val x: Double, val y: Double)

data class ScreenBox(val min: ScreenCoordinate, val max: ScreenCoordinate)

class RenderedQueryGeometry(val screenBox: ScreenBox)

/** Null layer ids query every layer; a filter is not evaluated. */
class RenderedQueryOptions(val layerIds: List<String>?, @Suppress("UNUSED_PARAMETER") filter: Value?)

class QueriedRenderedFeature(val queriedFeature: QueriedFeature)

class QueriedFeature(val feature: Feature)

class TileCoverOptions private constructor(
    val tileSize: Short?, val minZoom: Byte?, val maxZoom: Byte?, val roundZoom: Boolean?
) {
    class Builder {
        private var tileSize: Short? = null
        private var minZoom: Byte? = null
        private var maxZoom: Byte? = null
        private var roundZoom: Boolean? = null
        fun tileSize(tileSize: Short) = apply { this.tileSize = tileSize }
        fun minZoom(minZoom: Byte) = apply { this.minZoom = minZoom }
        fun maxZoom(maxZoom: Byte) = apply { this.maxZoom = maxZoom }
        fun roundZoom(roundZoom: Boolean) = apply { this.roundZoom = roundZoom }
        fun build() = TileCoverOptions(tileSize, minZoom, maxZoom, roundZoom)
    }
}

/** A tile of the XYZ scheme (y grows southwards). */
data class CanonicalTileID(val z: Byte, val x: Int, val y: Int)
