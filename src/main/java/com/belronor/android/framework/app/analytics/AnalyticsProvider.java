package com.belronor.android.framework.app.analytics;

import android.util.Log;

/**
 * The app's analytics facade. No analytics service is wired into this build, so each event is
 * written to the log (tag "Analytics") as "<event> <value>".
 */
public class AnalyticsProvider {
    public static final String TAG = "Analytics";

    public void onEvent(AnalyticEvent event, String value) {
        // A null value is written as "null"; the concatenation does not throw on it.
        Log.i(TAG, event.name() + " " + value);
    }
}
