package com.weather.mapsdk.enums

import androidx.annotation.DrawableRes
import com.weather.mapsdk.R

/**
 * Colour of a local radar site's sweep arm; [resourceId] is a raster drawable.
 */
enum class SweepArmImageType(@DrawableRes val resourceId: Int) {
    /**
     * Adding a colour needs a drawable of that name in the SDK's resources.
     */
    WHITE(R.drawable.local_radar_sweep_arm_white),
    BLUE(R.drawable.local_radar_sweep_arm_blue),
    PINK(R.drawable.local_radar_sweep_arm_pink)
}
