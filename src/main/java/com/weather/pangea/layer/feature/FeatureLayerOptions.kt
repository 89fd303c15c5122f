package com.weather.pangea.layer.feature

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.Declutterer
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.visual.CircleScale
import com.weather.pangea.visual.ImageScale
import com.weather.pangea.visual.LineScale
import com.weather.pangea.visual.PolygonScale
import com.weather.pangea.visual.TextScale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.Instant

/**
 * Settings of a [FeatureLayer], with the defaults of its constructor. The with-functions change
 * this instance in place and return it for chaining.
 */
class FeatureLayerOptions {
    var featureStyler: FeatureStyler? = null
    var featureFilterer: FeatureFilterer? = null
    /**
     * Heaviest first: weight 9 sorts before weight 2. The declutterer keeps the earlier of two
     * colliding features, so heavier ones win.
     */
    var featureComparator: Comparator<Feature>? = compareBy<Feature> { it.weight }.reversed()
    var featureDeclutterer: Declutterer? = null
    var clusterEnabled: Boolean = false
    var clusterSpread: Double = 50.0
    var clusterStyler: ClusterStyler? = null
    /**
     * With the default of 2, a lone feature always stays single.
     */
    var clusterMinimumPoints: Int = 2
    var clusterMaximumZoomLevel: Int = 25
    var dedupingEnabled: Boolean = true
    var blendingEnabled: Boolean = true
    var id: String? = null
    var opacity: Double = 1.0
    var zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE
    var timeRange: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE
    var slidingEnabled: Boolean = true
    var backgroundContext: CoroutineContext? = null
    var coroutineContext: CoroutineContext = Dispatchers.Main
    var isAnimate: Boolean = true
    var fadeIn: DoubleRange? = null
    var fadeOut: DoubleRange? = null
    var slot: LayerSlot = LayerSlot.TOP
    var circleScale: CircleScale = CircleScale.DEFAULT
    var lineScale: LineScale = LineScale.DEFAULT
    var imageScale: ImageScale = ImageScale.DEFAULT
    var textScale: TextScale = TextScale.DEFAULT
    var polygonScale: PolygonScale = PolygonScale.DEFAULT

    /**
     * Each with-function returns this same instance, so options shared by several callers all see
     * the change.
     */
    fun withIsAnimate(isAnimate: Boolean) = apply { this.isAnimate = isAnimate }

    fun withId(id: String?) = apply { this.id = id }

    fun withFeatureStyler(featureStyler: FeatureStyler?) = apply { this.featureStyler = featureStyler }

    fun withFeatureFilterer(featureFilterer: FeatureFilterer?) = apply { this.featureFilterer = featureFilterer }
}
