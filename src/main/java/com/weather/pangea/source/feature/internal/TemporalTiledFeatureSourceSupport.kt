/*
 * Builds, for each fetch, the set of features to show for a view and a time, backed by a
 * time-aware tile cache. fetch rounds the time, takes data times from the temporal's current
 * sequence, expands the on-screen tiles (after pyramid zoom adjustment and coverage filtering)
 * into one data tile per time, and asks the LoadingDataTileCache for each. Hits are merged at
 * once. Misses contribute features from cached tiles at other zooms until their downloads complete
 * and the completion callback rebuilds the result. downloadTile runs the parsing callback, applies
 * supplier properties through addSunCustomizations and records features in a shared multiset, from
 * which cache subscriptions remove them. complete disposes the subscriptions, event sources and
 * cache.
 */
package com.weather.pangea.source.feature.internal

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.MultiSet
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureOptions
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TileState
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.source.CacheHit
import com.weather.pangea.source.CacheMiss
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.LoadingDataTileCache
import com.weather.pangea.source.LoadingDataTileCacheProgress
import com.weather.pangea.source.NoDataProgress
import com.weather.pangea.source.PyramidPolicy
import com.weather.pangea.source.feature.FeatureExpirer
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureTimeMode
import com.weather.pangea.source.feature.isExpiredBy
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.timeSpanFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Instant

/** A pyramid level: a zoom level at which the feature API keys its tiles. */
internal typealias ZoomLevelSegment = Int

/** Everything that shapes a fetch's result; an equal token means the same result. */
internal data class RequestToken(
  val tiles: List<DataTile<Set<Feature>>>,
  val responseTime: DataTime?,
  val expireIteration: Long,
  val dedupe: Boolean,
  val blend: Boolean,
  val preload: Boolean
)

/**
 * The callback parses a tile and calls the given customizer once per feature with its options,
 * feature map and properties; returning null from the callback marks the tile FAILED in
 * downloadTile.
 */
internal class TemporalTiledFeatureSourceSupport(
  val declutterEnabled: Boolean,
  private val validityPrecision: TimeSpan,
  keyZoomLevelsOverride: List<ZoomLevelSegment>?,
  zoomRangeOverride: IntRange?,
  tileLimit: Int,
  private val temporal: Temporal,
  private val validityOverride: Validity?,
  private var tileSize: Size,
  scope: CoroutineScope,
  private val callback: suspend (DataTile<Set<Feature>>, (FeatureOptions, Map<String, Any?>, Map<String, Any?>) -> Boolean) -> Set<Feature>?
) {

  private val pyramidPolicy = PyramidPolicy(keyZoomLevelsOverride, zoomRangeOverride)
  val zoomRange get() = pyramidPolicy.zoomRange

  var timeMode = FeatureTimeMode.TIMED
  private val tileLimitSource = createEventSource<Int>()

  /**
   * The setter accepts only positive values or -1, and every change is emitted on
   * tileLimitChanged, which init forwards to cache.tileLimit.
   */
  private var tileLimit by event(tileLimitSource, tileLimit) {
    require(it > 0 || it == -1) { "$it is invalid tileLimit" }
  }

  val tileLimitChanged: EventSource<Int> = tileLimitSource

  private val addedSource = createEventSource<Set<Feature>>()
  private val removedSource = createEventSource<Collection<Feature>>()
  val removed: EventSource<Collection<Feature>> = removedSource

  /**
   * Holds every feature loaded by downloadTile; added and removed events report only features for
   * which add or remove returns true.
   */
  private val features = MultiSet<Feature>()

  var coverage: List<GeoBounds> = listOf(GeoBounds.WORLD)

  private var expirer = FeatureExpirer.disabled()
  /**
   * expirer.iteration goes into every RequestToken, so a change of that value makes the next fetch
   * build a new result instead of returning null.
   */
  var featureExpiringEnabled by PropertyDelegates.onChanged(false) {
    expirer = if (it) FeatureExpirer.enabled() else FeatureExpirer.disabled()
  }

  private val cache =
    LoadingDataTileCache(scope, tileLimit, TileScheme.WMTS, ::downloadTile)
  private val disposables = CompositeDisposable()

  fun changePyramidPolicy(newPolicy: List<ZoomLevelSegment>) =
    pyramidPolicy.changePolicy(newPolicy)

  init {
    disposables += tileLimitChanged.subscribe { cache.tileLimit = it }
    // Evicted tiles release their features, and all features whose removal succeeds are reported
    // in a single event; nothing is triggered when none succeed.
    disposables += cache.removed.subscribe { disposal ->
      val disposed = disposal.asSequence()
        .flatMap { it.value.data.orEmpty().asSequence() }
        .filter(features::remove)
        .toHashSet()
      if (disposed.isNotEmpty()) {
        removedSource.trigger(disposed)
      }
    }
    // Expiry replaces tiles in place, and a replaced tile is not reported as removed, so the
    // features it no longer holds are released here; the expirer reports them as removed.
    disposables += cache.cache.added.subscribe { additions ->
      additions.forEach { added ->
        added.previous?.data.orEmpty().minus(added.value.data.orEmpty()).forEach { features.remove(it) }
      }
    }
  }

  internal fun removeExpiredFromCache() = expirer.removeExpiredFromCache(cache.cache, removedSource)

  /**
   * Keeps only cached tiles whose times appear in any sequence of the temporal, not just the
   * current one.
   */
  fun cleanupUnusedTimesFromCache() = cache.cleanupCache(temporal.sequences.flatMap { it.times }.toSet())

  fun fetch(
    bounds: GeoBounds,
    zoomLevel: Int,
    time: Instant,
    fetchOptions: FeatureFetchOptions,
    onLoadingChanged: ((FetchProgress<Set<Feature>>) -> Unit)?
  ): FetchProgress<Set<Feature>>? {
    // With a precision of 300,000 ms, 1,000,450,000 ms becomes 1,000,200,000 ms (3334 × 300,000),
    // so nearby times share one token and one set of tiles.
    var now = roundTo(time, validityPrecision)
    val dataTimes = findTimes(now, time)
    val responseTime = calculateResponseTime(dataTimes, now)
    val dataTiles = calculateDataTiles(bounds, zoomLevel, dataTimes, fetchOptions.tileProvider)
    // Outside RANGED dedupe is always true, so the option changes the token only in RANGED mode.
    val dedupe = timeMode != FeatureTimeMode.RANGED || fetchOptions.dedupe
    val token = RequestToken(dataTiles, responseTime, expirer.iteration, dedupe, fetchOptions.blend, fetchOptions.preload)

    // An unchanged token means the result would be the same, and null tells the caller to keep its
    // previous result.
    if (fetchOptions.token == token) {
      return null
    }
    // No valid times or no on-screen tiles yields an empty result without touching the cache.
    if (dataTiles.isEmpty()) {
      return NoDataProgress<Set<Feature>>(token, emptySet(), responseTime)
    }
    val found = HashMap<Pair<Any?, Any?>, Feature>()
    val placeholders = ArrayList<Placeholder>()
    val placeholderMap = LinkedHashMap<DataTile<Set<Feature>>, Placeholder>()
    // dataTiles is non-empty here, so a first data time exists; in MIXED mode dedupe measures
    // distances from that time instead of the rounded request time.
    if (timeMode == FeatureTimeMode.MIXED) {
      now = (dataTimes.firstOrNull() as DataTimeInstant).instant
    }
    // Only RANGED validates features against a time; null makes process and Placeholder keep every
    // feature.
    val stateKey = if (timeMode == FeatureTimeMode.RANGED) now else null
    // Assigned once all requests are issued; read by the completion callback
    lateinit var progress: LoadingDataTileCacheProgress<Set<Feature>>
    // A tile that arrives LOADED drops its placeholder entry, so features borrowed from other
    // zooms stop showing for that area; the whole result is then rebuilt from everything found so
    // far.
    val completion: (DataTile<Set<Feature>>, DataTile<Set<Feature>>) -> Unit = { _, tile ->
      if (tile.state == TileState.LOADED) {
        placeholderMap.remove(tile)
      }
      process(tile, found, stateKey)
      progress.result = processFeatures(found, placeholderMap, fetchOptions, now)
      onLoadingChanged?.invoke(progress)
    }
    // Hits map to null, so requests holds one entry per data tile in the same order.
    val requests = dataTiles.map { dataTile ->
      when (val result = cache.findTile(dataTile, fetchOptions.blend, completion)) {
        is CacheHit -> {
          process(result.tile, found, stateKey)
          null
        }
        is CacheMiss -> {
          // The placeholder keeps only those features of the other-zoom tile that intersect the
          // desired tile's bounds.
          result.placeholder?.run { placeholders += Placeholder(dataTile, this, stateKey, validityOverride) }
          result.request
        }
      }
    }
    // Highest placeholder zoom first; add keeps the first of equal level of detail, so on ties
    // features of finer placeholder tiles win.
    placeholders.sortDescending()
    placeholders.forEach { placeholderMap[it.desiredTile] = it }
    // The first result already merges cache hits with placeholder features, and progress is set
    // before it is returned.
    progress = LoadingDataTileCacheProgress(requests, token, processFeatures(found, placeholderMap, fetchOptions, now), responseTime)
    return progress
  }

  private fun calculateResponseTime(dataTimes: List<DataTime>, now: Instant) =
    when {
      // A ranged response covers the rounded time with the temporal's validity rather than any
      // single data time.
      timeMode == FeatureTimeMode.RANGED && dataTimes.isNotEmpty() -> DataTimeInstant(now, temporal.validity)
      else -> dataTimes.firstOrNull()
    }

  private fun findTimes(now: Instant, time: Instant): List<DataTime> {
    val dataTimes =
      if (timeMode == FeatureTimeMode.RANGED) {
        // RANGED takes every time valid at the rounded instant; the other modes take only the time
        // closest to the unrounded request time.
        temporal.currentSequence?.findAllValid(now) ?: emptyList()
      } else {
        val sequence = temporal.currentSequence
        sequence?.findClosest(time)?.let { listOf(it) } ?: emptyList()
      }
    return dataTimes
  }

  private fun calculateDataTiles(
    bounds: GeoBounds,
    zoomLevel: Int,
    dataTimes: List<DataTime>,
    tileProvider: ((GeoBounds, Int, IntRange, Size, TileScheme, (DataTile<Set<Feature>>) -> DataTile<Set<Feature>>?) -> Iterable<DataTile<Set<Feature>>>)?
  ): List<DataTile<Set<Feature>>> {
    val tiles = calculateOnScreenTiles(bounds, zoomLevel, tileProvider)
    val dataTiles = ArrayList<DataTile<Set<Feature>>>()
    // Times form the outer loop, so 4 tiles and 3 times give 12 data tiles ordered by time.
    dataTimes.forEach { time ->
      tiles.forEach { tile -> dataTiles += DataTile(tile.x, tile.y, tile.z, tile.size, time) }
    }
    return dataTiles
  }

  private fun calculateOnScreenTiles(
    bounds: GeoBounds,
    unadjustedZoomLevel: Int,
    tileProvider: ((GeoBounds, Int, IntRange, Size, TileScheme, (DataTile<Set<Feature>>) -> DataTile<Set<Feature>>?) -> Iterable<DataTile<Set<Feature>>>)?,
    size: Size = this.tileSize
  ): Collection<Tile> =
    when {
      // Without decluttering, a single zoom-0 world tile is fetched whatever the bounds.
      !declutterEnabled -> NON_DECLUTTERING_TILES
      else -> {
        // When the pyramid policy yields no effective zoom, nothing is fetched.
        val zoomLevel = calculateAdjustedZoomLevel(unadjustedZoomLevel, size) ?: return emptyList()
        val generated = (tileProvider?.let { calculateTiles(it, bounds, zoomLevel, size) }) ?: MercatorProjection.calculateTiles(bounds, zoomLevel, size.width.toInt())
        // Only tiles intersecting at least one coverage bounds are kept; the default coverage is
        // the whole world.
        generated.filter { tile -> coverage.any { it.intersects(MercatorProjection.convertToBounds(tile)) } }
      }
    }

  private fun calculateAdjustedZoomLevel(
    unadjustedZoomLevel: Int,
    size: Size
  ): Int? {
    // 512 tiles are fetched one zoom lower, so zoom 5 becomes 4, while zoom 0 stays 0.
    val z = when (size) {
      // return 256 tiles at zoom levels - 1
      Tile.SIZE_512 -> (unadjustedZoomLevel - 1).coerceAtLeast(0)
      else -> unadjustedZoomLevel
    }
    return pyramidPolicy.calculateEffectiveZoomLevel(z)
  }

  private fun calculateTiles(
    provider: (GeoBounds, Int, IntRange, Size, TileScheme, (DataTile<Set<Feature>>) -> DataTile<Set<Feature>>?) -> Iterable<DataTile<Set<Feature>>>,
    bounds: GeoBounds,
    zoomLevel: Int,
    size: Size
  ): Collection<DataTile<Set<Feature>>> {
    return provider(
      bounds,
      zoomLevel,
      zoomRange,
      size,
      TileScheme.WMTS,
      { it }
    ).mapNotNullTo(LinkedHashSet()) { tile ->
      val effectiveZoomLevel = pyramidPolicy.calculateEffectiveZoomLevel(tile.z)
      // Tiles are lifted to their ancestor at the effective zoom, and the LinkedHashSet collapses
      // siblings, so four zoom-6 tiles sharing a zoom-5 ancestor become one.
      when (effectiveZoomLevel) {
        null -> null
        tile.z -> tile
        else -> tile.findAncestor(effectiveZoomLevel)
      }
    }
  }

  private fun dedupe(
    collectFeatures: HashSet<Feature>,
    now: Instant
  ): Set<Feature> {
    // Timed features sharing an id keep only the one closest to now: with copies at 12:00 and
    // 12:30 and now 12:10, the 12:00 copy stays. Untimed features and unique ids pass through.
    val toRemove = HashSet<Feature>()
    collectFeatures
      .filter { it.time != null }
      .groupBy { it.id }
      .mapNotNull { (_, group) -> if (group.count() > 1) group else null }
      .forEach { group ->
        toRemove += group
        group
          .minByOrNull { timeSpanFrom(now, (it.time as DataTimeInstant).instant) }
          ?.let { toRemove -= it }
      }
    return collectFeatures.minus(toRemove)
  }

  private fun roundTo(time: Instant, precision: TimeSpan) =
    when (precision) {
      // Zero precision leaves the time as is; otherwise the time is cut down to a multiple of the
      // precision.
      TimeSpan.ZERO -> time
      else -> Instant.fromEpochMilliseconds((time.toEpochMilliseconds() / precision.inWholeMilliseconds) * precision.inWholeMilliseconds)
    }

  private fun process(
    tile: DataTile<Set<Feature>>,
    results: MutableMap<Pair<Any?, Any?>, Feature>,
    now: Instant?
  ) {
    // A tile with null data adds nothing.
    tile.data
      ?.asSequence()
      ?.validateFeatures(now, validityOverride)
      ?.forEach { results.add(it) }
  }

  private fun processFeatures(
    results: MutableMap<Pair<Any?, Any?>, Feature>,
    placeholderMap: Map<DataTile<Set<Feature>>, Placeholder>,
    fetchOptions: FeatureFetchOptions,
    now: Instant
  ): Set<Feature> {
    // Preloading still issues the requests but reports no features.
    if (fetchOptions.preload) {
      return emptySet()
    }
    val withPlaceholders = results
      .addPlaceholders(placeholderMap)
      .values
      .toHashSet()
    return when {
      timeMode == FeatureTimeMode.MIXED -> dedupe(withPlaceholders, now)
      timeMode == FeatureTimeMode.RANGED && fetchOptions.dedupe -> dedupe(withPlaceholders, now)
      else -> withPlaceholders
    }
  }

  /**
   * Placeholder features go into a copy, so found holds only features from real tiles; a
   * placeholder feature replaces one with the same id and time only if its level of detail is
   * higher.
   */
  private fun Map<Pair<Any?, Any?>, Feature>.addPlaceholders(placeholderMap: Map<DataTile<Set<Feature>>, Placeholder>?) =
    if (placeholderMap.isNullOrEmpty()) {
      this
    } else {
      HashMap(this).also { map ->
        placeholderMap.values.asSequence()
          .flatMap { it.features.asSequence() }
          .forEach { map.add(it) }
      }
    }

  private companion object {
    val NON_DECLUTTERING_TILES = listOf(Tile(0, 0, 0, Tile.SIZE_512))
  }

  /**
   * The expire time is read once before parsing, so the whole tile is checked against the same
   * time. Parsed features pass expiry, are added to the multiset (newly added ones are announced),
   * and become the tile's data; a null result fails the tile.
   */
  internal suspend fun downloadTile(tile: DataTile<Set<Feature>>): DataTile<Set<Feature>> {
    val expireTime = expirer.expireTime
    val validity = temporal.validity
    val lod = tile.z.toDouble()
    return tile
      .let { callback(it, { options, feature, properties -> options.addSunCustomizations(feature, properties, expireTime, validity, lod)}) }
      ?.let { expirer.expireFeaturesIfExpireIsState(it, expireTime) }
      ?.also { loaded ->
        loaded.asSequence()
          .filter(features::add)
          .toSet()
          .also { if(it.isNotEmpty()) addedSource.trigger(it) }
      }
      ?.let { tile.changeData(it) }
      ?: tile.changeState(TileState.FAILED)
  }

  // Applies the supplier's feature properties to the options; returns false when the feature has already expired
  private fun FeatureOptions.addSunCustomizations(feature: Map<String, Any?>, props: Map<String, Any?>, expires: Instant?, validity: Validity, lod: Double): Boolean {
    // expireTimeUTC is read as epoch seconds, while forecastTime and validTime are read as epoch
    // milliseconds and validity as seconds.
    val supplierExpires = props["expireTimeUTC"]?.let { it as? Number }?.let { Instant.fromEpochSeconds(it.toLong()) }
    this.expires = supplierExpires
    // Returning early leaves time, weight and level of detail unset for the rejected feature.
    if(isExpiredBy(supplierExpires, expires)) {
      return false
    }
    val forecastTime = props["forecastTime"]?.let { it as? Number }?.let { Instant.fromEpochMilliseconds(it.toLong()) }
    val validTime = props["validTime"]?.let { it as? Number  }?.let { Instant.fromEpochMilliseconds(it.toLong()) }
    val featureValidity = props["validity"]?.let { it as? Number  }?.let { Validity(TimeSpan(seconds = it.toLong()), TimeSpan.ZERO) }
    val validityFinal = featureValidity ?: validity

    // A forecast time keeps the valid time as a second value; a valid time alone becomes the
    // feature's time, and with neither the feature has no time.
    this.time = when {
      forecastTime != null -> DataTimeInstant(forecastTime, validityFinal, validTime)
      validTime != null -> DataTimeInstant(validTime, validityFinal)
      else -> null
    }

    // Only a Double declutterWeight is used; any other number type gives 0.0.
    this.weight = props["declutterWeight"]?.let { it as? Double } ?: 0.0
    // A feature without geometry throws here, and a geometry that is not a map fails the cast.
    val geometry = feature.getValue("geometry")
    val type = (geometry as Map<*, *>).get("type")
    val isPoint = type == "Point" || type == "MultiPoint"
    // Non-point features get the tile's zoom as level of detail, which add uses to prefer copies
    // from finer tiles.
    if (!isPoint) {
      this.levelOfDetail = lod
    }
    return true
  }

  fun complete() {
    // Subscriptions are released first, so cache events raised during disposal reach no handler.
    disposables.dispose()

    tileLimitSource.complete()
    addedSource.complete()
    removedSource.complete()
    cache.dispose()
  }
}

/** Filters out Features with invalid Time. */
internal fun Sequence<Feature>.validateFeatures(
        time: Instant?,
        validity: Validity?
) = when (time) {
    // Without a time no feature is filtered.
    null -> this
    else ->  when (validity) {
        // Without a validity each feature's own time is checked; otherwise timed instants are
        // checked under the given validity instead. Features without a checkable time are kept in
        // both cases.
        null -> filterNot { feature ->
            feature.time?.validate(time) == false
        }
        else -> filterNot { feature ->
            (feature.time as? DataTimeInstant)
                    ?.let { timeInstant -> DataTimeInstant(timeInstant.instant, validity) }
                    ?.validate(time) == false
        }
    }
}

/**
 * If the existing [allFeatures] map contains the feature but it has lower LOD we update it, otherwise, we add it.
 */
internal fun MutableMap<Pair<Any?, Any?>, Feature>.add(
        feature: Feature
) {
    val allFeatures = this
    // Id and time together form the key, so one id may appear once per time.
    val key = feature.id to feature.time
    when {
        allFeatures.contains(key) -> {
            val current = allFeatures.getValue(key)
            // On equal level of detail the existing feature stays.
            if (feature.levelOfDetail > current.levelOfDetail) allFeatures[key] = feature
        }
        else -> allFeatures[key] = feature
    }
}
