package com.weather.pangea.mapbox.overlay

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.mapbox.zoomScale
import com.weather.pangea.visual.CalculatedDouble
import com.weather.pangea.visual.DoubleStepList

// The at zoom expressions of Mapbox doesn't support arrays, meaning that the zoom scale of DoubleStepList
// can't get transformed into zoom scale of shape layer circle radius
internal fun Expression.circleRadiusZoomScale(scaleFactor: CalculatedDouble): Expression {
    // A DoubleStepList scale factor leaves the radius expression unscaled, while every other scale
    // factor is applied through zoomScale.
    return when (scaleFactor) {
        is DoubleStepList -> {
            Logger.warn("CircleRadiusZoomScale") {
                "DoubleStepList is not supported at the moment"
            }

            // The receiver is returned unchanged so the layer still gets a valid radius, just
            // without zoom scaling.
            this
        }
        else -> zoomScale(scaleFactor)
    }
}
