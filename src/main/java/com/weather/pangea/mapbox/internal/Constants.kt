package com.weather.pangea.mapbox.internal

import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconTextFit
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolPlacement
import com.mapbox.maps.extension.style.layers.properties.generated.TextPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.TextRotationAlignment

/**
 * Each pairs the MAP value of one property with its VIEWPORT value, in that order.
 */
internal val CIRCLE_PITCH_ALIGNMENT = MapboxSurface(CirclePitchAlignment.MAP, CirclePitchAlignment.VIEWPORT)
internal val CIRCLE_PITCH_SCALE = MapboxSurface(CirclePitchScale.MAP, CirclePitchScale.VIEWPORT)
internal val IMAGE_PITCH_ALIGNMENT = MapboxSurface(IconPitchAlignment.MAP, IconPitchAlignment.VIEWPORT)
internal val IMAGE_ROTATION_ALIGNMENT = MapboxSurface(IconRotationAlignment.MAP, IconRotationAlignment.VIEWPORT)
internal val TEXT_PITCH_ALIGNMENT = MapboxSurface(TextPitchAlignment.MAP, TextPitchAlignment.VIEWPORT)
internal val TEXT_ROTATION_ALIGNMENT = MapboxSurface(TextRotationAlignment.MAP, TextRotationAlignment.VIEWPORT)

/**
 * These are typed Any so they can be handed to the layers' Any setters, which cast them back to
 * the Mapbox type.
 */
internal val SYMBOL_PLACEMENT_LINE: Any = SymbolPlacement.LINE
internal val SYMBOL_PLACEMENT_LINE_CENTER: Any = SymbolPlacement.LINE_CENTER

/**
 * Used with the line cap setter, which casts them back to LineCap.
 */
internal val LINE_BUTT_CAP: Any = LineCap.BUTT
internal val LINE_ROUND_CAP: Any = LineCap.ROUND
internal val LINE_SQUARE_CAP: Any = LineCap.SQUARE

/**
 * Used with imageTextFit, which casts them back to IconTextFit.
 */
internal val IMAGE_TEXT_FIT_NONE: Any = IconTextFit.NONE
internal val IMAGE_TEXT_FIT_WIDTH: Any = IconTextFit.WIDTH
internal val IMAGE_TEXT_FIT_HEIGHT: Any = IconTextFit.HEIGHT
internal val IMAGE_TEXT_FIT_BOTH: Any = IconTextFit.BOTH
