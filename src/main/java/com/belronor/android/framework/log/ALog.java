package com.belronor.android.framework.log;

import android.util.Log;

import com.belronor.wxlib.utils.mapsdk.log.MLog;

/**
 * The app's logger, shaped like MLog: one constant per level, tags "<tag>#T<thread>" with the
 * prefix "APP_", and "…key=" values masked unless isDebug.
 */
public enum ALog {
    // index needs to match android.util.Log.levels
    none(1), v(2), d(3), i(4), w(5), e(6), a(7);

    private static final String PREFIX = "APP_";

    /** Levels below it are not written; by default only e and a pass. */
    public static int minLevel = Log.ERROR;

    /** The app's debug flag: a debug build logs key values as they are. */
    public static boolean isDebug;

    private final int mLevel;

    ALog(final int level) {
        mLevel = level;
    }

    public void tagMsg(Object oTag, final Object... objs) {
        if (mLevel >= minLevel) {
            // The message is joined only when the level passes.
            println(MLog.tagStr(oTag), MLog.join("", objs));
        }
    }

    public void tagMsg(String tag, final String levelTag, final Throwable ex) {
        if (mLevel >= minLevel) {
            println(MLog.tagStr(tag), levelTag + "\n" + Log.getStackTraceString(ex));
        }
    }

    private void println(String tag, String msg) {
        if (!isDebug) {
            // Drops name and value up to the next ? or &, e.g. "a?apiKey=x&b=1" becomes "a?&b=1".
            msg = msg.replaceAll("[a-z]*[Kk]ey=[^?&]*", "");
        }
        // The Android log takes tags of at most 23 characters; a longer one moves into the message.
        if (PREFIX.length() + tag.length() <= 23) {
            Log.println(mLevel, PREFIX + tag, msg);
        } else {
            // E.g. a 20-character tag plus "APP_" makes 24, so the tag leads the message.
            Log.println(mLevel, PREFIX, tag + ": " + msg);
        }
    }
}
