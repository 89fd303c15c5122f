/*
 * Turns storm-cell point features into map overlays: a cone with cross lines, a direction arrow
 * with an arrowhead image, and a type icon. Construction decodes the icon and arrowhead bitmaps,
 * stores them in the StormType entries and registers them with the viewport's image store under
 * string keys. style() refers to those images only by key, so it relies on that registration. The
 * storm_type bit flags pick one StormType, which sets both the images and the line color.
 */
package com.weather.mapsdk.styler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.weather.mapsdk.R
import com.weather.mapsdk.utils.filterValuesNotNull
import com.weather.mapsdk.utils.toPangea
import com.weather.mapsdk.utils.transformVectorToBitmap
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.fromNauticalMiles
import com.weather.pangea.map.MapViewport
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.LinePath
import com.weather.pangea.overlay.MultiLinePath
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import com.weather.pangea.visual.LineStyle
import com.weather.pangea.visual.LineStyleOptions
import com.weather.pangea.visual.add
import java.util.UUID

/**
 * Styler for the storm cell layer on the map.
 */
class TWCMapSDKStormCellsStyler(
    private val context: Context,
    private val mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler() {
  companion object

  /**
   * One storm category: bitFlag is tested against the feature's storm_type, color is used for the
   * cone and arrow lines, and the image fields are var with empty defaults because addImages fills
   * them after construction.
   */
  data class StormType(
      val bitFlag: Int,
      var iconSource: Bitmap? = null,
      var iconKey: String = "",
      var arrowSource: Bitmap? = null,
      var arrowKey: String = "",
      val color: Int
  )

  /**
   * Each bitmap is decoded only on first access; the hail and severe hail pairs use the same
   * drawables but are separate lazy instances.
   */
  private val stormHail by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_type1)
  }
  private val stormHailArrowhead by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_arrow_type1)
  }

  private val stormHailSevere by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_type1)
  }
  private val stormSevereHailArrowhead by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_arrow_type1)
  }

  private val stormStrong by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_type0)
  }
  private val stormStrongArrowhead by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_arrow_type0)
  }

  private val stormTornadicVortex by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_type4)
  }
  private val stormTornadicVortexArrowhead by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_arrow_type4)
  }

  private val stormTornadicDebris by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_type5)
  }
  private val stormTornadicDebrisArrowhead by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_arrow_type5)
  }

  private val stormWind by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_type3)
  }
  private val stormWindArrowhead by lazy {
    context.transformVectorToBitmap(R.drawable.map_stormcell_arrow_type3)
  }

  /**
   * Used when storm_type is missing, not an Int, or has none of the listed bits set; reading
   * stormStrong here decodes that bitmap during construction.
   */
  private val defaultStormType =
    StormType(
        bitFlag = 0,
        iconSource = stormStrong,
        iconKey = "stormStrong",
        color = Color.argb(255, 18, 133, 33)
    )
  /**
   * Order matters: style() takes the first entry whose bit is set, so higher flags win. For
   * storm_type 6 (bits 4 and 2) the 4 entry matches and the orange color is used. addImages
   * assigns images by index, so reordering this list needs matching changes there.
   */
  private val stormTypes =
      listOf(
          StormType(16, color = Color.argb(255, 203, 0, 6)),
          StormType(8, color = Color.argb(255, 203, 0, 6)),
          StormType(4, color = Color.argb(255, 238, 156, 27)),
          StormType(2, color = Color.argb(255, 0, 19, 152)),
          StormType(1, color = Color.argb(255, 0, 19, 152)))

  /**
   * The cone shows at zoom 7..25 and the arrow line and arrowhead at 4..6, so the two ranges meet
   * without overlapping.
   */
  private val coneRange = IntRange(7, 25)
  private val arrowRange = IntRange(4, 6)

  /**
   * Kotlin runs initializers in declaration order, so this must stay below stormTypes and
   * defaultStormType or addImages would see them uninitialized.
   */
  init {
    addImages(mapboxViewport)
  }

  /**
   * Indexes 0 to 4 match flags 16, 8, 4, 2 and 1. All icon and arrow keys are distinct, so the
   * merged map loses no entry.
   */
  private fun addImages(viewport: MapViewport) {
    stormTypes[0].iconKey = "stormTornadicVortex"
    stormTypes[0].iconSource = stormTornadicVortex
    stormTypes[0].arrowKey = "stormTornadicVortexArrowhead"
    stormTypes[0].arrowSource = stormTornadicVortexArrowhead

    stormTypes[1].iconKey = "stormTornadicDebris"
    stormTypes[1].iconSource = stormTornadicDebris
    stormTypes[1].arrowKey = "stormTornadicDebrisArrowhead"
    stormTypes[1].arrowSource = stormTornadicDebrisArrowhead

    stormTypes[2].iconKey = "stormWind"
    stormTypes[2].iconSource = stormWind
    stormTypes[2].arrowKey = "stormWindArrowhead"
    stormTypes[2].arrowSource = stormWindArrowhead

    stormTypes[3].iconKey = "stormHailSevere"
    stormTypes[3].iconSource = stormHailSevere
    stormTypes[3].arrowKey = "stormSevereHailArrowhead"
    stormTypes[3].arrowSource = stormSevereHailArrowhead

    stormTypes[4].iconKey = "stormHail"
    stormTypes[4].iconSource = stormHail
    stormTypes[4].arrowKey = "stormHailArrowhead"
    stormTypes[4].arrowSource = stormHailArrowhead

    defaultStormType.iconKey = "stormStrong"
    defaultStormType.iconSource = stormStrong
    defaultStormType.arrowKey = "stormStrongArrowhead"
    defaultStormType.arrowSource = stormStrongArrowhead

    viewport.images.add(
        (stormTypes.map { Pair(it.iconKey, it.iconSource) }.toMap() +
                stormTypes.map { Pair(it.arrowKey, it.arrowSource) }.toMap() +
                Pair(defaultStormType.iconKey, defaultStormType.iconSource) +
                Pair(defaultStormType.arrowKey, defaultStormType.arrowSource)).filterValuesNotNull())
  }

  override fun style(feature: Feature): List<Overlay> {
    val point = feature.geometry as? GeoPoint
    val stormSpeed = feature.properties["storm_speed"] as? Double
    val stormDir = feature.properties["storm_dir"] as? Double

    // All three values are required; a speed or direction stored as another number type, such as
    // Int, fails the as? Double cast and the feature yields no overlays.
    if (point == null || stormSpeed == null || stormDir == null) return emptyList()

    // Everything is drawn along storm_dir plus 180, with cone edges 20 degrees to either side. For
    // storm_dir 90 the arrow bearing is 270 and the edges are 290 and 250; sums past 360 are
    // passed on unchanged.
    val degrees = stormDir + 180
    val edgeBearing1 = degrees + 20
    val edgeBearing2 = degrees - 20

    // The speed number is used as a distance in nautical miles. For a speed of 40, the cone edges
    // reach 40 and the cross lines sit at 30, 20 and 10.
    val distance = stormSpeed.fromNauticalMiles()
    val arrowTip = point.calculateDestination(degrees, distance)
    val edge1End = point.calculateDestination(edgeBearing1, distance)
    val edge2End = point.calculateDestination(edgeBearing2, distance)

    val distance2 = (stormSpeed * 0.75).fromNauticalMiles()
    val edge1At75 = point.calculateDestination(edgeBearing1, distance2)
    val edge2At75 = point.calculateDestination(edgeBearing2, distance2)

    val distance3 = (stormSpeed * 0.5).fromNauticalMiles()
    val edge1At50 = point.calculateDestination(edgeBearing1, distance3)
    val edge2At50 = point.calculateDestination(edgeBearing2, distance3)

    val distance4 = (stormSpeed * 0.25).fromNauticalMiles()
    val edge1At25 = point.calculateDestination(edgeBearing1, distance4)
    val edge2At25 = point.calculateDestination(edgeBearing2, distance4)

    // Infix and binds tighter than !=, so this tests (flag and bitFlag) != 0.
    val stormTypeFlag = feature.properties["storm_type"] as? Int ?: 0
    val stormType = stormTypes.firstOrNull { stormTypeFlag and it.bitFlag != 0 } ?: defaultStormType

    val coneStyleOptions = LineStyleOptions().apply {
      color = stormType.color
      width = 2.0
    }
    val coneStyle = LineStyle(coneStyleOptions)
    // The first line runs from point to edge1End to edge2End and back to point, closing a triangle
    // whose far side is a straight chord, so arrowTip is not part of the cone. A new random UUID
    // is made on each call.
    val coneLine =
        MultiLinePath(
            MultiGeoLine(
                listOf(GeoLine(listOf(point, edge1End, edge2End, point)), GeoLine(listOf(edge1At75, edge2At75)),
                    GeoLine(listOf(edge1At50, edge2At50)), GeoLine(listOf(edge1At25, edge2At25)))),
            coneStyle,
            0.0,
            UUID.randomUUID().toString(),
            true)
    coneLine.zoomRange = coneRange.toPangea()

    val arrowStyleOptions = LineStyleOptions().apply {
      color = stormType.color
      width = 3.0
    }
    val arrowLine =
        LinePath(
            GeoLine(listOf(point, arrowTip)),
            OverlayOptions().withStyle(LineStyle(arrowStyleOptions)))
    arrowLine.zoomRange = arrowRange.toPangea()

    // The arrowhead is rotated by the same bearing as the arrow line.
    val arrowImageOptions =
        ImageStyleOptions().withSource(stormType.arrowKey).withRotation(degrees)
    val arrowImage =
        ImageMarker(arrowTip, OverlayOptions().withStyle(ImageStyle(arrowImageOptions)))
    arrowImage.zoomRange = arrowRange.toPangea()

    // Unlike the other three overlays, the icon gets no zoom range.
    val iconImageOptions =
        ImageStyleOptions().withSource(stormType.iconKey)
    val iconImage =
        ImageMarker(point, OverlayOptions().withStyle(ImageStyle(iconImageOptions)))

    return listOf(coneLine, arrowLine, arrowImage, iconImage)
  }
}
