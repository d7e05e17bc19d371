/*
 * Abstract base for category screens that show a web page; subclasses supply the URL and the error
 * message. onActivityCreated first sends a TimedHeadRequest through the shared Volley queue: a
 * response builds or reattaches the WebView, while an error or an empty URL shows a toast. The
 * WebView is kept across view recreation. onDestroyView detaches it and setupWebView attaches it
 * again. onPause blanks it and remembers the page shown, onResume loads that page, and onDestroy
 * destroys the WebView.
 */
package com.zenritec.rave.ife.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.request.TimedHeadRequest;
import com.zenritec.rave.ife.utils.KeyboardUtils;

import timber.log.Timber;

/**
 * Fragment that shows a web page in a WebView once the page is reachable.
 */
public abstract class WebViewFragment2 extends CategoryFragment
{
  public final static String TAG = WebViewFragment2.class.getSimpleName();
  private WebView webView;
  private ProgressBar progressBar;
  private FrameLayout webContainer;
  private String url;

  @SuppressLint({"SetJavaScriptEnabled", "SdCardPath"})
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void setupWebView(Bundle savedInstanceState)
  {
    // The spinner is hidden as soon as the view is set up, before the page finishes loading.
    progressBar.setVisibility(View.GONE);
    if (webView == null)
    {
      // Built from the application context rather than the activity, so the view does not
      // reference the activity it is later reattached under.
      webView = new WebView(getActivity().getApplicationContext());
      webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      webView.setBackgroundColor(getResources().getColor(R.color.rw_details_background));
      webView.setWebViewClient(new WebViewClient());
      webView.setWebChromeClient(new WebChromeClient());
      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      webView.setScrollbarFadingEnabled(true);

      WebSettings settings = webView.getSettings();
      settings.setSupportZoom(false);
      settings.setBuiltInZoomControls(false);
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setDatabaseEnabled(true);
      settings.setAllowFileAccess(true);
      // Below KitKat the database path is set under the app's data directory; from KitKat on,
      // contents debugging is enabled instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
      {
        String databasePath = "/data/data/" + getActivity().getPackageName() + "/databases/";
        settings.setDatabasePath(databasePath);
      } else
      {
        WebView.setWebContentsDebuggingEnabled(true);
      }
      // Only a newly created WebView loads url. An existing one restores saved state when there is
      // some, and otherwise keeps its current page.
      webView.loadUrl(url);
    } else if (savedInstanceState != null)
    {
      webView.restoreState(savedInstanceState);
    }
    // A view can have only one parent. onDestroyView() removes it from the old container so it can be added
    // here again.
    webContainer.addView(webView);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    final View view = inflater.inflate(R.layout.rw_fragment_web_view, container, false);
    webContainer = (FrameLayout) view.findViewById(R.id.rw_placeholder);
    progressBar = (ProgressBar) view.findViewById(R.id.rw_web_view_progress);
    return view;
  }

  protected abstract String getUrl();

  protected abstract String getErrorMessage();

  @Override
  public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The spinner stays visible until setupWebView or showLoadError hides it.
    progressBar.setVisibility(View.VISIBLE);

    // Read once per activity creation; onPause may later replace it with the page being shown.
    url = getUrl();

    if (!TextUtils.isEmpty(url))
    {
      TimedHeadRequest request = new TimedHeadRequest(url, new com.android.volley.Response.Listener<Boolean>()
      {
        @Override
        public void onResponse(Boolean success)
        {
          // Runs for whatever Boolean the request delivers; only the error listener leads to the
          // error path.
          setupWebView(savedInstanceState);
        }
      }, new com.android.volley.Response.ErrorListener()
      {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error)
        {
          Timber.w("mUrl[" + url + "] could not be loaded. Error: " + error.getMessage());
          showLoadError();
        }
      });
      // The tag lets onDestroy() cancel the request if the fragment goes away first.
      request.setTag(TAG);
      AppEnvironment.getInstance().requestQueue.add(request);

    } else
    {
      Timber.w("empty mUrl could not be loaded.");
      showLoadError();
    }
  }

  private void showLoadError()
  {
    // The message text comes from the subclass.
    Toast.makeText(getActivity(), getErrorMessage(), Toast.LENGTH_LONG).show();
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    if (webView != null)
    {
      // The state is restored only when this same instance still holds its WebView; a new instance
      // builds a fresh view and loads url.
      webView.saveState(outState);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroyView()
  {
    // Pairs with addView in setupWebView; the WebView survives in its field after the container is
    // released.
    webContainer.removeView(webView);
    webContainer = null;
    super.onDestroyView();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    if (webView != null)
    {
      // The current page is reloaded after a configuration change, because the WebView is kept
      // rather than recreated.
      webView.reload();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if ((webView != null) && (!TextUtils.isEmpty(url)))
    {
      webView.loadUrl(url);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (webView != null)
    {
      // Remembers the page currently shown so onResume() reloads it rather than the first URL, then
      // blanks the view. A null URL makes onResume() skip loading.
      url = webView.getUrl();
      webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
    }
  }

  @Override
  public void onDestroy()
  {
    // Cancels the reachability request by its tag, so its callbacks do not run after destruction.
    AppEnvironment.getInstance().cancelRequests(TAG);
    if (getActivity() != null)
      KeyboardUtils.hideKeyboard(getActivity());

    if (webView != null)
    {
      // The page is blanked before destroy, and the field is nulled so later lifecycle calls skip
      // the WebView.
      webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }
}
