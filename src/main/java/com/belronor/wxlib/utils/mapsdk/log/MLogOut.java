package com.belronor.wxlib.utils.mapsdk.log;

import android.util.Log;

/**
 * Where {@link MLog} writes: the Android log.
 */
class MLogOut {

    final Printer outPrn = new Printer();

    static class Printer {

        /** The longest tag that the Android log takes on every API level. */
        int maxTagLen() {
            // Longer tags must be cut to this length before println.
            return 23;
        }

        void println(int priority, String tag, String msg) {
            // Log.println takes the priority as an argument, so one method serves every level.
            Log.println(priority, tag, msg);
        }
    }
}
