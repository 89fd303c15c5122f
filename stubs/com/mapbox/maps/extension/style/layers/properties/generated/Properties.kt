// Stand-in for the Mapbox Maps SDK (it draws nothing): the enumerated style property values. A
// layer keeps each as its style-spec string, the lower-case name with '-' for '_'.
package com.mapbox.maps.extension.style.layers.properties.generated

enum class CirclePitchAlignment { MAP, VIEWPORT }
enum class CirclePitchScale { MAP, VIEWPORT }
enum class IconPitchAlignment { MAP, VIEWPORT }
enum class IconRotationAlignment { MAP, VIEWPORT }
enum class TextPitchAlignment { MAP, VIEWPORT }
enum class TextRotationAlignment { MAP, VIEWPORT }
enum class IconTextFit { NONE, WIDTH, HEIGHT, BOTH }
enum class LineCap { BUTT, ROUND, SQUARE }
enum class RasterResampling { LINEAR, NEAREST }
enum class SymbolPlacement { LINE, LINE_CENTER }
enum class ProjectionName { MERCATOR, GLOBE }
