/*
 * Full-screen web page fragment that keeps one WebView for its whole life and moves it into each
 * newly inflated placeholder, so the page survives view recreation. Loading starts in
 * onActivityCreated, optionally delayed, and only when url is not empty. On pause the current
 * address is stored in url and the view is blanked; on resume that address is loaded again, and
 * onDestroy blanks and destroys the WebView. The close button goes back through the activity when
 * a touch is released inside it.
 */
package com.zenritec.rave.ife.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;
import logging.core.AppLogger;

public class WebViewFragment extends android.support.v4.app.Fragment implements View.OnTouchListener {

    private static final String TAG = WebViewFragment.class.getSimpleName();
    /**
     * Address to load; onPause overwrites it with the page the WebView is showing, so resume
     * reopens that page.
     */
    protected String url;
    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout placeholder;
    /**
     * When true, the first load waits for the medium animation time plus 100 ms instead of
     * starting inside onActivityCreated.
     */
    protected boolean deferLoad = false;
    private ImageButton closeButton;
    /**
     * Button rectangle captured on ACTION_DOWN in parent coordinates, used on ACTION_UP to tell a
     * release inside the button from one outside.
     */
    private Rect touchBounds;
    private Runnable reloadRunnable;
    private Handler handler = new Handler();
    private boolean showCloseButton = true;

    @SuppressLint({"SetJavaScriptEnabled", "SdCardPath"})
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void loadWebView(Bundle savedState) {
        AppLogger.debug("Start loading url, mWebView = " + webView);

        progressBar.setVisibility(View.GONE);

        // A WebView is built and loaded only the first time, on the application context rather
        // than the activity; later calls reuse it and restore it from savedState only when one is
        // given.
        if (webView == null) {
            webView = new WebView(getActivity().getApplicationContext());
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setBackgroundColor(getResources().getColor(R.color.rw_details_background));
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAllowFileAccess(true);

            // Before KitKat the database path is set under the app's data directory; from KitKat
            // on, web contents debugging is turned on only when the app is built debuggable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setDatabasePath("/data/data/" + getActivity().getPackageName() + "/databases/");
            }
            else {
                WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }

            webView.loadUrl(url);
        }
        else {
            if (savedState != null) {
                webView.restoreState(savedState);
            }
        }

        // The WebView is only re-added after onDestroyView has detached it from the previous placeholder,
        // since a view cannot have two parents.
        placeholder.addView(webView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.rw_fragment_web_view, container, false);
        placeholder = (FrameLayout) view.findViewById(R.id.rw_placeholder);
        progressBar = (ProgressBar) view.findViewById(R.id.rw_web_view_progress);

        if (showCloseButton) {
            closeButton = (ImageButton) view.findViewById(R.id.rw_web_view_close_button_ereader);
            closeButton.setImageDrawable(ThemeUtils.resolveDrawable(getActivity(), UiResourceKey.DETAILS_CLOSE_BUTTON));
            closeButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    protected void goBack() {
        getActivity().onBackPressed();
    }

    public void loadContent(Bundle savedInstanceState) {
        // An empty or null url shows a toast and hides the progress bar instead of loading.
        if (!TextUtils.isEmpty(url)) {
            loadWebView(savedInstanceState);
        }
        else {
            AppLogger.warn("empty mUrl could not be loaded.");

            Toast.makeText(getActivity(), "Page info could not be loaded.", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress bar appears as soon as loading is scheduled, and loadWebView hides it again
        // as soon as the load begins.
        progressBar.setVisibility(View.VISIBLE);

        if (deferLoad) {
            reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    loadContent(savedInstanceState);
                }
            };

            // With a medium animation time of 400 ms, for example, the load runs 500 ms later;
            // onDestroyView cancels it if the view goes away first.
            handler.postDelayed(reloadRunnable, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 100);
        }
        else {
            loadContent(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstance) {
        // WebView state is written before super, into the same bundle that later reaches
        // loadWebView through onActivityCreated.
        if (webView != null) {
            webView.saveState(saveInstance);
        }

        super.onSaveInstanceState(saveInstance);
    }

    @Override
    public void onDestroyView() {
        // Detaches the surviving WebView so the next placeholder can adopt it, and cancels a
        // deferred load that would otherwise run after the view is gone.
        placeholder.removeView(webView);
        placeholder = null;

        if (reloadRunnable != null) {
            handler.removeCallbacks(reloadRunnable);
        }

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // A configuration change reloads the current page in place rather than rebuilding the
        // WebView.
        if (webView != null) {
            webView.reload();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only touches on the close button are handled. With the button at left 10, top 20, right
        // 60, bottom 70, a release at event x 5, y 5 maps to 15, 25, inside the bounds, so goBack
        // runs; a release at x 80 maps to 90, outside, and is consumed without going back. Other
        // actions, such as moves, fall through and return false.
        if (view.getId() == R.id.rw_web_view_close_button_ereader) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    closeButton.setAlpha(0.5f);
                    touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    return true;
                case MotionEvent.ACTION_UP:
                    closeButton.setAlpha(1f);

                    if (touchBounds != null && !touchBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        return true;
                    }

                    goBack();
                    return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null && !TextUtils.isEmpty(url)) {
            // Reloads the page that onPause() remembered before blanking the view.
            webView.loadUrl(url);
        }

        if (closeButton != null) {
            closeButton.setOnTouchListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // remember the current page and replace it with an empty one
        if (webView != null) {
            url = webView.getUrl();
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }

        if (closeButton != null) {
            closeButton.setOnTouchListener(null);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels requests tagged with this class's simple name before the WebView is blanked,
        // destroyed and dropped.
        AppEnvironment.getInstance().cancelRequests(TAG);

        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }
}
