package com.belronor.android.framework.app.ui.adapter;

/** Binds weather data into a screen's views; screens without weather updates have none. */
public interface WeatherViewAdapter {
}
