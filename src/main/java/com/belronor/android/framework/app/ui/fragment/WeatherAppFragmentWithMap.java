package com.belronor.android.framework.app.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.ui.adapter.WeatherViewAdapter;
import com.belronor.android.framework.utils.DestinationEndPoint;

/**
 * Base of the app's screens: inflates getLayout() into mFragmentView, lets the screen set up its
 * content, and starts and stops it with the fragment.
 */
public abstract class WeatherAppFragmentWithMap extends Fragment {
    protected WSIApp mWsiApp;
    protected View mFragmentView;

    protected abstract int getLayout();

    protected abstract boolean isWeatherUpdatesEnabled();

    protected abstract WeatherViewAdapter initWeatherViewAdapter(View view);

    protected abstract DestinationEndPoint getScreenId();

    protected abstract void initializeContent(LayoutInflater inflater, View fragmentContentView);

    protected abstract void doStartFragment();

    protected abstract void doStopFragment();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context lives as long as the app, so mWsiApp stays valid from here on.
        mWsiApp = WSIApp.from(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container: the fragment manager adds the returned view itself, and
        // attaching it here as well would make that add fail.
        mFragmentView = inflater.inflate(getLayout(), container, false);
        // Runs before the view is returned, so initializeContent cannot rely on onViewCreated
        // having run.
        initializeContent(inflater, mFragmentView);
        return mFragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        doStartFragment();
    }

    @Override
    public void onStop() {
        // Stopped before super, mirroring onStart, so the screen's work ends while the fragment is
        // still started.
        doStopFragment();
        super.onStop();
    }

    /**
     * The themed background picture for the given index; null, as the app ships no themed
     * backgrounds, so each screen keeps its layout's own background.
     */
    protected Bitmap getBackgroundDrawable(int index) {
        return null;
    }
}
