/*
 * Shows a traffic map in a WebView inside this fragment, over a bitmap background.
 * initializeContent binds the views, configures the WebView, and then loads the map at once if the
 * app already has the traffic data. If not, it shows a spinner and polls the app every 500 ms, up
 * to ten times. The app supplies a query string, which is appended to a fixed map address and
 * wrapped in a full-size iframe page. The view switches between three states: loading (spinner),
 * content (WebView) and error (error layout with the app's error code). It shows the error state
 * when polling times out or the query string is empty.
 */
package com.belronor.android.weather.ui.fragment.mapfragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wlex.android.weather.R;
import com.belronor.android.framework.app.ui.adapter.WeatherViewAdapter;
import com.belronor.android.framework.app.ui.fragment.WeatherAppFragmentWithMap;
import com.belronor.android.framework.utils.DestinationEndPoint;

public class TrafficWebFragment extends WeatherAppFragmentWithMap {
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorMessage;
    private TextView errorCode;
    private FrameLayout mainLayout;
    @Override
    protected int getLayout() {
        return R.layout.fragment_traffic_web;
    }

    @Override
    protected boolean isWeatherUpdatesEnabled() {
        return false;
    }

    @Override
    protected WeatherViewAdapter initWeatherViewAdapter(View view) {
        return null;
    }

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.TRAFFIC;
    }

    private void setBackground() {
        // When no bitmap is returned, the layout keeps the background defined in its XML.
        Bitmap backgroundBitmap = getBackgroundDrawable(2);

        if (backgroundBitmap != null) {

            BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
            mainLayout.setBackground(backgroundDrawable);
        }
    }

    private void setupWebView() {
        // These settings turn on script, DOM storage and pop-up windows for the page in the
        // iframe. They fit wide pages to the screen width, and LOAD_NO_CACHE makes each load go to
        // the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // onPageFinished reveals the WebView and hides the spinner. The error overrides only call
        // super, so a failed page load does not switch to the error layout.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress below 100 shows the spinner and 100 hides it; for example, 40 shows
                // it and 100 hides it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // A transparent WebView lets the mainLayout bitmap show through the page's transparent
        // body.
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    private void showLoading() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        errorMessage.setVisibility(View.GONE);
    }

    private void waitForTrafficData() {
        // Posting to the main looper keeps run() and its view updates on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            // The count lives in this Runnable instance, and the same instance is reposted, so it
            // carries over between retries.
            private int attempts = 0;

            @Override
            public void run() {
                if (mWsiApp.isTrafficDataFetched()) {
                    handleTrafficData();
                } else {
                    attempts++;
                    // Checks run at 500, 1000, ... 5000 ms. On the tenth failed check attempts
                    // reaches 10, the test fails, and the error view is shown.
                    if (attempts < 10) { // 10 attempts = 5 seconds total
                        // Reposts this same Runnable so that attempts keeps its value.
                        new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                    } else {
                        // Show error after timeout
                        showError();
                    }
                }
            }
        }, 500); // Start checking after 500ms
    }

    private void handleTrafficData() {
        // The value is used directly as the map URL's query. An empty string is treated as missing
        // data and leads to the error view.
        String trafficParams = mWsiApp.getTrafficKeyAndCityValue();
        if (trafficParams.isEmpty()) {
            showError();
        } else {
            loadTrafficMap(trafficParams);
        }
    }

    private void loadTrafficMap(String trafficParams) {
        // The parameters are inserted without encoding, so they must already form a valid query
        // string.
        String trafficUrl = "https://map.totaltraffic.com/map/?" + trafficParams;

        // A page with no margin and hidden overflow, holding a borderless iframe at 100% width and
        // height, makes the map fill the WebView without outer scrollbars.
        String html = "<html><head>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "</head><body style='margin:0;padding:0;overflow:hidden;background-color:transparent;'>" +
                "<iframe " +
                "width='100%' " +
                "height='100%' " +
                "src='" + trafficUrl + "' " +
                "frameborder='0' " +
                "style='border:0;' " +
                "allowfullscreen>" +
                "</iframe>" +
                "</body></html>";

        // The base URL is the map host's origin, so the wrapper page is loaded as that origin
        // rather than as a blank page.
        webView.loadDataWithBaseURL("https://map.totaltraffic.com", html, "text/html", "UTF-8", null);

        // The WebView is revealed before onPageFinished. Meanwhile the chrome client's progress
        // callback can show the spinner again until progress reaches 100.
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorMessage.setVisibility(View.GONE);
    }

    private void showError() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // The error text comes from the app, so it reflects whatever the traffic fetch stored.
        errorCode.setText(mWsiApp.getTrafficErrorCode());
        errorMessage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View fragmentContentView) {
        mainLayout = fragmentContentView.findViewById(R.id.mainLayout);
        setBackground();
        webView = fragmentContentView.findViewById(R.id.traffic_webview);
        progressBar = fragmentContentView.findViewById(R.id.progress_bar);
        errorMessage = fragmentContentView.findViewById(R.id.errorLayout);
        errorCode = fragmentContentView.findViewById(R.id.error_code);

        setupWebView();

        // If the data arrived before this view was built, the spinner and polling are skipped.
        if (mWsiApp.isTrafficDataFetched()) {
            handleTrafficData();
        } else {
            showLoading();
            waitForTrafficData();
        }
    }

    @Override
    protected void doStartFragment() {
        // mFragmentView can be null here, so the check keeps start and stop from acting before the
        // view exists.
        if (mFragmentView != null) {
            mFragmentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void doStopFragment() {
        if (mFragmentView != null) {
            mFragmentView.setVisibility(View.GONE);
        }
    }
}
