package com.weather.mapsdk.enums

/**
 * The animator event that produced an AnimatorInfo.
 */
enum class AnimatorInfoStateSourceType {
    EMPTY,
    ATTACH,
    TIME_CHANGED,
    FRAME_CHANGED,
    LENGTH_CHANGED,
    STARTED,
    STOPPED
}
