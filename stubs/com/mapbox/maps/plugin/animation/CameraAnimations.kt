// Stand-in for the Mapbox Maps SDK (it draws nothing): camera animations. An animation ends at
// once at its target: the caller's listener hears one start and one end, and the lifecycle
// listeners hear one animator per changed camera property start and end around the camera move.
package com.mapbox.maps.plugin.animation

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import com.mapbox.common.Cancelable
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

enum class CameraAnimatorType { CENTER, ZOOM, BEARING, PITCH }

interface CameraAnimationsLifecycleListener {
    fun onAnimatorStarting(type: CameraAnimatorType, animator: ValueAnimator, owner: String?)
    fun onAnimatorInterrupting(
        type: CameraAnimatorType, runningAnimator: ValueAnimator, runningAnimatorOwner: String?,
        newAnimator: ValueAnimator, newAnimatorOwner: String?
    )
    fun onAnimatorEnding(type: CameraAnimatorType, animator: ValueAnimator, owner: String?)
    fun onAnimatorCancelling(type: CameraAnimatorType, animator: ValueAnimator, owner: String?)
}

class MapAnimationOptions private constructor(internal val duration: Long?, internal val interpolator: TimeInterpolator?) {
    class Builder {
        private var duration: Long? = null
        private var interpolator: TimeInterpolator? = null
        fun duration(duration: Long) = apply { this.duration = duration }
        fun interpolator(interpolator: TimeInterpolator) = apply { this.interpolator = interpolator }
        fun build() = MapAnimationOptions(duration, interpolator)
    }

    companion object {
        fun mapAnimationOptions(block: Builder.() -> Unit) = Builder().apply(block).build()
    }
}

class CameraAnimationsPlugin internal constructor(private val map: MapboxMap) {
    private val listeners = mutableListOf<CameraAnimationsLifecycleListener>()

    fun addCameraAnimationsLifecycleListener(listener: CameraAnimationsLifecycleListener) {
        listeners += listener
    }

    internal fun animate(camera: CameraOptions, options: MapAnimationOptions?, listener: Animator.AnimatorListener?): Cancelable {
        val animator = { ValueAnimator.ofFloat(0f, 1f).apply {
            options?.duration?.let { duration = it }
            options?.interpolator?.let { interpolator = it }
        } }
        val animators = listOfNotNull(
            camera.center?.let { CameraAnimatorType.CENTER }, camera.zoom?.let { CameraAnimatorType.ZOOM },
            camera.bearing?.let { CameraAnimatorType.BEARING }, camera.pitch?.let { CameraAnimatorType.PITCH },
        ).map { it to animator() }
        val whole = animator()
        listener?.onAnimationStart(whole)
        animators.forEach { (type, it) -> listeners.toList().forEach { listener -> listener.onAnimatorStarting(type, it, null) } }
        map.setCamera(camera)
        animators.forEach { (type, it) -> listeners.toList().forEach { listener -> listener.onAnimatorEnding(type, it, null) } }
        listener?.onAnimationEnd(whole)
        // Cancelling does nothing, the move having ended; in the Mapbox SDK this Cancelable stops
        // a running animation.
        return Cancelable { }
    }
}

val MapView.camera: CameraAnimationsPlugin get() = plugin("MAPBOX_CAMERA_PLUGIN_ID") { CameraAnimationsPlugin(mapboxMap) }

fun MapboxMap.easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null, animatorListener: Animator.AnimatorListener? = null) =
    view.camera.animate(cameraOptions, animationOptions, animatorListener)

/**
 * Same move as easeTo here; the Mapbox SDK's flyTo zooms out and in along a curved path.
 */
fun MapboxMap.flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null, animatorListener: Animator.AnimatorListener? = null) =
    view.camera.animate(cameraOptions, animationOptions, animatorListener)
