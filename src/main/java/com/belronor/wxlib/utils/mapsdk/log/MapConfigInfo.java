package com.belronor.wxlib.utils.mapsdk.log;

/**
 * Map configuration flags.
 */
public class MapConfigInfo {

    /** In a debug build, logs keep key values; otherwise {@link MLog} masks them. */
    public static boolean isDebug;
}
