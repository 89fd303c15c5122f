package com.belronor.wxlib.utils.mapsdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MLogTest {

    @After
    public void restore() {
        // minLevel and isDebug are statics shared by every test in the JVM, so each test puts back
        // the default level and turns debug off.
        MLog.minLevel = MLog.a.ordinal();
        MapConfigInfo.isDebug = false;
    }

    private static List<String> logs(String tag) {
        final List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.add(item.type + " " + item.msg);
        }
        return logs;
    }

    @Test
    public void levelsBelowMinLevelAreDroppedAndKeysMasked() {
        MLog.w.tagMsg("Net", "warned");
        // With debug off, the apiKey parameter is removed from the logged URL. The following
        // assert-level line, logged with debug on, keeps its key parameter.
        MLog.e.tagMsg("Net", "get ", "https://host/tiles?apiKey=SECRET&lang=en");
        MapConfigInfo.isDebug = true;
        MLog.a.tagMsg("Net", "https://host/tiles?key=SECRET");
        // Lowering minLevel to Log.DEBUG (3) lets d through but still drops v, whose priority is
        // 2.
        MLog.minLevel = Log.DEBUG;
        MLog.d.tagMsg("Net", "debug");
        MLog.v.tagMsg("Net", "verbose");

        // The leading digits are Android Log priorities: 6 ERROR, 7 ASSERT, 3 DEBUG. The warning
        // is absent because it is below the default level.
        assertEquals(Arrays.asList("6 get https://host/tiles?&lang=en",
                "7 https://host/tiles?key=SECRET", "3 debug"), logs("TWCSDK_Net#Tmain"));
    }

    @Test
    public void longTagMovesIntoMessageAndThrowItFollowsLevel() {
        // A 16-character tag is not appended to the prefix. The log tag stays "TWCSDK_", and the
        // tag with its thread suffix opens the message.
        MLog.e.tagMsg("LongerTagOf16Chr", "text");
        assertEquals(Arrays.asList("6 LongerTagOf16Chr#Tmain: text"), logs("TWCSDK_"));

        final Error error = new AssertionError("broken");
        assertSame(error, assertThrows(AssertionError.class, () -> MLog.throwIt("Net", error)));
        // At Log.ASSERT, throwIt returns without throwing.
        MLog.minLevel = Log.ASSERT;
        MLog.throwIt("Net", error);
    }
}
