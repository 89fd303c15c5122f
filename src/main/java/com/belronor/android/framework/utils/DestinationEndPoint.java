package com.belronor.android.framework.utils;

/** Ids of the app's screens (destinations). */
public enum DestinationEndPoint {
    /**
     * MainActivity's when over this enum has no else, so a new value must get a screen there or
     * the build fails.
     */
    TRAFFIC
}
