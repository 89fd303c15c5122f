package com.weather.pangea.mapbox

import android.animation.Animator
import android.animation.TimeInterpolator
import android.os.Bundle
import android.view.View
import android.view.animation.PathInterpolator
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.gestures
import com.weather.pangea.map.EngineBehaviors
import com.weather.pangea.map.EngineViewWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** The easing of eased camera moves: quick at first, slow at the end. */
internal val StandardEasing: TimeInterpolator by lazy { PathInterpolator(0.4f, 0f, 0.2f, 1f) }

/** Switches the Mapbox map's gestures. */
internal class MapboxBehaviors(private val view: MapView) : EngineBehaviors {
    override fun setEngineDraggingEnabled(enabled: Boolean) {
        view.gestures.scrollEnabled = enabled
    }

    override fun setEngineZoomingEnabled(enabled: Boolean) {
        // All four zoom gestures follow one switch, so no way of zooming stays on while zooming is
        // off.
        view.gestures.apply {
            pinchToZoomEnabled = enabled
            doubleTapToZoomInEnabled = enabled
            doubleTouchToZoomOutEnabled = enabled
            quickZoomEnabled = enabled
        }
    }

    override fun setEngineTiltingEnabled(enabled: Boolean) {
        view.gestures.pitchEnabled = enabled
    }

    override fun setEngineRotatingEnabled(enabled: Boolean) {
        view.gestures.rotateEnabled = enabled
    }
}

/**
 * The Mapbox map view in a pangea map view, which hands it the host's lifecycle (the map's own
 * lifecycle plugin is left out).
 */
internal class MapboxEngineView(private val mapView: MapView) : EngineViewWrapper {
    override val view: View get() = mapView

    /**
     * Create, resume and pause do nothing here; the map view is only started, stopped and
     * destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) = Unit

    override fun onStart() = mapView.onStart()

    override fun onResume() = Unit

    override fun onPause() = Unit

    override fun onStop() = mapView.onStop()

    override fun onDestroy() = mapView.onDestroy()
}

/**
 * Tells [callback] once whether a camera animation ran to its end (true) or was cancelled (false);
 * nothing is told once [scope] is cancelled.
 */
internal class AnimationCompleteListener(
    private val callback: (Boolean) -> Unit,
    private val scope: CoroutineScope
) : Animator.AnimatorListener {
    /**
     * Android reports a cancelled animator through both onAnimationCancel and onAnimationEnd; this
     * flag lets only the first reach the callback.
     */
    private var done = false

    private fun complete(finished: Boolean) {
        // If the scope is no longer active, done stays false, but the callback never runs because
        // the scope cannot become active again.
        if (!done && scope.isActive) {
            done = true
            callback(finished)
        }
    }

    override fun onAnimationStart(animation: Animator) = Unit

    override fun onAnimationEnd(animation: Animator) = complete(true)

    override fun onAnimationCancel(animation: Animator) = complete(false)

    override fun onAnimationRepeat(animation: Animator) = Unit
}
