// Stand-in for the Mapbox Maps SDK (it draws nothing): the style's projection.
package com.mapbox.maps.extension.style.projection.generated

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.properties.generated.ProjectionName

class Projection(internal val name: ProjectionName)

fun projection(name: ProjectionName) = Projection(name)

fun Style.setProjection(projection: Projection) {
    this.projection = projection.name
}
