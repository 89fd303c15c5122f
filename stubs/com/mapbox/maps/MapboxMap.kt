// Stand-in for the Mapbox Maps SDK (it draws nothing): the map's camera, style loading, events and
// queries. Positions use Web-Mercator maths on the view's size (pitch is not drawn, so it does not
// bend the view); events fire synchronously on the calling thread.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.MultiPoint
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.style.StyleContract
import com.mapbox.maps.extension.style.StyleExtensionImpl
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

private const val TILE_SIZE = 512.0
private const val MAX_LATITUDE = 85.051128779806604

fun interface CameraChangedCallback { fun run(cameraChanged: CameraChanged) }
fun interface MapLoadedCallback { fun run(mapLoaded: MapLoaded) }
fun interface MapLoadingErrorCallback { fun run(mapLoadingError: MapLoadingError) }

class CameraChanged internal constructor()
class MapLoaded internal constructor()
class MapLoadingError internal constructor(private val type: MapLoadingErrorType, val message: String) {
    fun getType() = type
}
enum class MapLoadingErrorType { STYLE }

class MapboxMap internal constructor(internal val view: MapView, initialCamera: CameraOptions?) {
    private var center: Point = Point.fromLngLat(0.0, 0.0)
    private var zoom = 0.0
    private var bearing = 0.0
    private var pitch = 0.0
    private var maxBounds: CoordinateBounds? = null
    private var constrainMode: ConstrainMode? = null
    private var style: Style? = null
    private val pendingStyleCallbacks = mutableListOf<Style.OnStyleLoaded>()
    private val cameraChangedCallbacks = mutableListOf<CameraChangedCallback>()
    private val mapLoadedCallbacks = mutableListOf<MapLoadedCallback>()
    private val loadingErrorCallbacks = mutableListOf<MapLoadingErrorCallback>()
    /** Told of each newly loaded style before the caller, as plugins that own style layers are. */
    internal val styleLoadedListeners = mutableListOf<(Style) -> Unit>()

    var bounds = CameraBounds(0.0, 22.0, 0.0, 85.0)
        private set

    val cameraState: CameraState get() = CameraState(center, zoom, bearing, pitch)

    init {
        initialCamera?.let { applyCamera(it) }
    }

    fun subscribeCameraChanged(callback: CameraChangedCallback) = cameraChangedCallbacks.subscribe(callback)
    fun subscribeMapLoaded(callback: MapLoadedCallback) = mapLoadedCallbacks.subscribe(callback)
    fun subscribeMapLoadingError(callback: MapLoadingErrorCallback) = loadingErrorCallbacks.subscribe(callback)

    private fun <T> MutableList<T>.subscribe(callback: T): Cancelable {
        add(callback)
        return Cancelable { remove(callback) }
    }

    fun getStyle(): Style? = style

    /** Calls back at once when a style is loaded, else when the next one is. */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let { onStyleLoaded.onStyleLoaded(it) } ?: pendingStyleCallbacks.add(onStyleLoaded)
    }

    /**
     * Builds a new style from the URI and the extension's sources, terrain, atmosphere and
     * projection, then reports style-loaded and map-loaded. A URI without a scheme fails with a
     * STYLE loading error.
     */
    fun loadStyle(style: StyleContract.StyleExtension, onStyleLoaded: Style.OnStyleLoaded) {
        if (!Regex("[A-Za-z][A-Za-z0-9+.-]*://.+").matches(style.style)) {
            val error = MapLoadingError(MapLoadingErrorType.STYLE, "Unable to load style: ${style.style}")
            loadingErrorCallbacks.toList().forEach { it.run(error) }
            return
        }
        // The style is built and reported before loadStyle returns, whereas the SDK loads styles
        // asynchronously.
        val newStyle = Style(this, style.style)
        (style as StyleExtensionImpl).applyTo(newStyle)
        this.style = newStyle
        styleLoadedListeners.toList().forEach { it(newStyle) }
        onStyleLoaded.onStyleLoaded(newStyle)
        val pending = pendingStyleCallbacks.toList()
        pendingStyleCallbacks.clear()
        pending.forEach { it.onStyleLoaded(newStyle) }
        mapLoadedCallbacks.toList().forEach { it.run(MapLoaded()) }
    }

    /** Moves the camera at once within the bounds and fires camera-changed before returning. */
    fun setCamera(cameraOptions: CameraOptions) {
        val before = cameraState
        applyCamera(cameraOptions)
        if (cameraState != before) onCameraChanged()
    }

    fun setConstrainMode(constrainMode: ConstrainMode) {
        this.constrainMode = constrainMode
        setCamera(cameraState.toCameraOptions())
    }

    /** Sets the given limits, keeps the others, and moves the camera back within them. */
    fun setBounds(options: CameraBoundsOptions) {
        bounds = CameraBounds(
            options.minZoom ?: bounds.minZoom, options.maxZoom ?: bounds.maxZoom,
            options.minPitch ?: bounds.minPitch, options.maxPitch ?: bounds.maxPitch
        )
        options.bounds?.let { maxBounds = it }
        setCamera(cameraState.toCameraOptions())
    }

    internal fun onSizeChanged() {
        applyCamera(cameraState.toCameraOptions())
        onCameraChanged()
    }

    private fun onCameraChanged() {
        cameraChangedCallbacks.toList().forEach { it.run(CameraChanged()) }
        style?.onCameraChanged()
    }

    private fun applyCamera(options: CameraOptions) {
        zoom = (options.zoom ?: zoom).coerceIn(bounds.minZoom, bounds.maxZoom)
        pitch = (options.pitch ?: pitch).coerceIn(bounds.minPitch, bounds.maxPitch)
        bearing = options.bearing ?: bearing
        val target = options.center ?: center
        var longitude = (target.longitude() + 540.0).mod(360.0) - 180.0
        var latitude = target.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE)
        maxBounds?.let {
            longitude = longitude.coerceIn(it.southwest.longitude(), it.northeast.longitude())
            latitude = latitude.coerceIn(it.southwest.latitude(), it.northeast.latitude())
        }
        if (constrainMode == ConstrainMode.HEIGHT_ONLY) {
            // The world's top and bottom edges may not come inside the view.
            val world = worldSize(zoom)
            val half = view.height / 2.0
            val y = if (world <= 2 * half) world / 2 else (latitudeToY(latitude) * world).coerceIn(half, world - half)
            latitude = yToLatitude(y / world)
        }
        center = Point.fromLngLat(longitude, latitude)
    }

    private fun worldSize(zoom: Double) = TILE_SIZE * 2.0.pow(zoom) * view.density

    /** The unwrapped Mercator position (0..1 across the world) under a pixel of the view. */
    private fun worldPosition(pixel: ScreenCoordinate, camera: CameraState): Pair<Double, Double> {
        val world = worldSize(camera.zoom)
        val angle = Math.toRadians(camera.bearing)
        val dx = pixel.x - view.width / 2.0
        val dy = pixel.y - view.height / 2.0
        val x = longitudeToX(camera.center.longitude()) + (dx * cos(angle) - dy * sin(angle)) / world
        val y = latitudeToY(camera.center.latitude()) + (dx * sin(angle) + dy * cos(angle)) / world
        return x to y.coerceIn(0.0, 1.0)
    }

    private fun corners(camera: CameraState) = listOf(0.0 to 0.0, view.width.toDouble() to 0.0,
        0.0 to view.height.toDouble(), view.width.toDouble() to view.height.toDouble())
        .map { (x, y) -> worldPosition(ScreenCoordinate(x, y), camera) }

    private fun CameraOptions.merged() =
        CameraState(center ?: this@MapboxMap.center, zoom ?: this@MapboxMap.zoom, bearing ?: this@MapboxMap.bearing, pitch ?: this@MapboxMap.pitch)

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val (x, y) = worldPosition(pixel, cameraState)
        return Point.fromLngLat((xToLongitude(x) + 540.0).mod(360.0) - 180.0, yToLatitude(y))
    }

    /** The pixel of a coordinate, taking the copy of the world nearest the view's center. */
    internal fun pixelForCoordinate(point: Point): ScreenCoordinate {
        val world = worldSize(zoom)
        val angle = Math.toRadians(bearing)
        val wx = ((longitudeToX(point.longitude()) - longitudeToX(center.longitude()) + 1.5).mod(1.0) - 0.5) * world
        val wy = (latitudeToY(point.latitude()) - latitudeToY(center.latitude())) * world
        return ScreenCoordinate(
            view.width / 2.0 + wx * cos(angle) + wy * sin(angle),
            view.height / 2.0 - wx * sin(angle) + wy * cos(angle)
        )
    }

    /** The bounds the view shows for a camera, with longitudes left unwrapped past ±180. */
    fun coordinateBoundsZoomForCameraUnwrapped(camera: CameraOptions): CoordinateBoundsZoom {
        val state = camera.merged()
        val corners = corners(state)
        val southwest = Point.fromLngLat(xToLongitude(corners.minOf { it.first }), yToLatitude(corners.maxOf { it.second }))
        val northeast = Point.fromLngLat(xToLongitude(corners.maxOf { it.first }), yToLatitude(corners.minOf { it.second }))
        return CoordinateBoundsZoom(CoordinateBounds(southwest, northeast))
    }

    /** The tiles that cover the view, nearest the center first. */
    fun tileCover(options: TileCoverOptions, cameraOptions: CameraOptions?): List<CanonicalTileID> {
        val camera = cameraOptions?.merged() ?: cameraState
        val tileZoom = camera.zoom + log2(TILE_SIZE / (options.tileSize ?: 512).toDouble())
        val z = (if (options.roundZoom == true) tileZoom.roundToInt() else floor(tileZoom).toInt())
            .coerceIn((options.minZoom ?: 0).toInt(), (options.maxZoom ?: 22).toInt()).coerceAtLeast(0)
        val count = 1 shl z
        val corners = corners(camera)
        val tiles = { values: List<Double> ->
            floor(values.min() * count).toInt()..max(floor(values.min() * count).toInt(), ceil(values.max() * count).toInt() - 1)
        }
        val xs = tiles(corners.map { it.first })
        val ys = tiles(corners.map { it.second })
        val (centerX, centerY) = worldPosition(ScreenCoordinate(view.width / 2.0, view.height / 2.0), camera)
        return xs.flatMap { x -> ys.filter { it in 0 until count }.map { y -> x to y } }
            .sortedBy { (x, y) -> (x + 0.5 - centerX * count).pow(2) + (y + 0.5 - centerY * count).pow(2) }
            .map { (x, y) -> CanonicalTileID(z.toByte(), x.mod(count), y) }
            .distinct()
    }

    /**
     * Answers at once with the features of the GeoJSON sources of the visible queried layers whose
     * geometry's extent meets the box; layer filters are not evaluated, each feature comes once.
     */
    fun queryRenderedFeatures(
        geometry: RenderedQueryGeometry,
        options: RenderedQueryOptions,
        callback: (Expected<String, List<QueriedRenderedFeature>>) -> Unit
    ): Cancelable {
        val style = style
        if (style == null) {
            callback(Expected("Style is not loaded", null))
        } else {
            val box = geometry.screenBox
            val left = min(box.min.x, box.max.x)
            val right = max(box.min.x, box.max.x)
            val top = min(box.min.y, box.max.y)
            val bottom = max(box.min.y, box.max.y)
            val features = style.layers.asReversed().asSequence()
                .filter { options.layerIds == null || it.layerId in options.layerIds }
                .filter { it.properties["visibility"]?.contents != "none" }
                .mapNotNull { layer -> layer.sourceId?.let { style.source(it) } as? GeoJsonSource }
                .distinct()
                .flatMap { it.features() }
                .filter { feature ->
                    val pixels = feature.geometry()?.points().orEmpty().map { pixelForCoordinate(it) }
                    pixels.isNotEmpty() && pixels.minOf { it.x } <= right && pixels.maxOf { it.x } >= left &&
                        pixels.minOf { it.y } <= bottom && pixels.maxOf { it.y } >= top
                }
                .map { QueriedRenderedFeature(QueriedFeature(it)) }
                .toList()
            callback(Expected(null, features))
        }
        return Cancelable { }
    }

    private fun Geometry.points(): List<Point> = when (this) {
        is Point -> listOf(this)
        is MultiPoint -> coordinates()
        is LineString -> coordinates()
        is MultiLineString -> coordinates().flatten()
        is Polygon -> coordinates().flatten()
        is MultiPolygon -> coordinates().flatten().flatten()
        is GeometryCollection -> geometries().flatMap { it.points() }
        else -> emptyList()
    }

    /** Nothing is drawn, so there is nothing to repaint. */
    fun triggerRepaint() = Unit
}

private fun longitudeToX(longitude: Double) = (longitude + 180.0) / 360.0
private fun xToLongitude(x: Double) = x * 360.0 - 180.0
private fun latitudeToY(latitude: Double): Double {
    val radians = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
    return (1.0 - ln(tan(PI / 4 + radians / 2)) / PI) / 2.0
}
private fun yToLatitude(y: Double) = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y))))
