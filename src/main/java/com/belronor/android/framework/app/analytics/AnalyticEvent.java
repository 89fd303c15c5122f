package com.belronor.android.framework.app.analytics;

/** Analytics event ids. */
public enum AnalyticEvent {
    /**
     * AnalyticsProvider logs name(), so renaming a constant changes the logged text.
     */
    OVERLAY_OPEN_CALLOUT
}
