package com.belronor.android.framework.app;

import android.app.Application;
import android.content.Context;

import com.belronor.android.framework.app.analytics.AnalyticsProvider;
import com.wlex.android.weather.R;

/**
 * The app's Application: reached from any Context, it holds the analytics facade and the state of
 * the traffic parameters (the key and city query string of the traffic map) that the traffic screen
 * waits for.
 */
public class WSIApp extends Application {
    private final AnalyticsProvider analyticsProvider = new AnalyticsProvider();
    private volatile boolean trafficDataFetched;
    private volatile String trafficKeyAndCityValue = "";
    private volatile String trafficErrorCode = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // The traffic parameters are a setting of the app, handed on once.
        setTrafficData(getString(R.string.traffic_key_and_city), "");
    }

    public static WSIApp from(Context context) {
        // The cast throws ClassCastException when the manifest's application class is not WSIApp.
        return (WSIApp) context.getApplicationContext();
    }

    public AnalyticsProvider getAnalyticsProvider() {
        return analyticsProvider;
    }

    public boolean isTrafficDataFetched() {
        return trafficDataFetched;
    }

    /** The query string of the traffic map, empty when the fetch failed. */
    public String getTrafficKeyAndCityValue() {
        return trafficKeyAndCityValue;
    }

    /** The error code of a failed fetch, as text (empty when there is none). */
    public String getTrafficErrorCode() {
        return trafficErrorCode;
    }

    /**
     * Called by whatever fetches the traffic parameters, once, when the fetch ends: with the query
     * string, or with an empty one and the error code.
     */
    public void setTrafficData(String keyAndCityValue, String errorCode) {
        // Null becomes an empty string, so neither getter ever returns null.
        trafficKeyAndCityValue = keyAndCityValue == null ? "" : keyAndCityValue;
        trafficErrorCode = errorCode == null ? "" : errorCode;
        // Written last: a thread that reads true here then sees the two values above, as all three
        // fields are volatile.
        trafficDataFetched = true;
    }
}
