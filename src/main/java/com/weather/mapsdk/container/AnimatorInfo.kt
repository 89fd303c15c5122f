/*
 * Immutable snapshot of animation playback state; the defaults describe a stopped, single-frame
 * state with an EMPTY source type.
 */
package com.weather.mapsdk.container

import com.weather.mapsdk.enums.AnimatorInfoStateSourceType

data class AnimatorInfo(
    val isPlaying: Boolean = false,
    val time: String = "",
    val timeMillis: Long = 0L,
    val frameNumber: Int = 1,
    val frameCount: Int = 1,
    val dwellMillis: Long = 150,
    val progress: Float = 0f,
    val sourceType: AnimatorInfoStateSourceType = AnimatorInfoStateSourceType.EMPTY
)
