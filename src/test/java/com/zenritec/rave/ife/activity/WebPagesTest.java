/*
 * Checks the web pages shown in MainActivity's content holder. The survey and the flight map load
 * their pages from the test server's /pages/ path with the app's language code, and the
 * flight-progress overlay opens the map. A page that is missing or slow gives a toast and no
 * WebView. The pages base URL is built in @Before from the AppHost server's port, and every test
 * starts at MainActivity. content and webView look up the current fragment and view on each call,
 * so they follow page changes and the recreation of MainActivity.
 */
package com.zenritec.rave.ife.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Spinner;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.fragments.MapFragment;
import com.zenritec.rave.ife.host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Web pages (J15): survey, flight map, page-load error, the flight-progress widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest {
    private static final long WAIT = 10000;
    private String pages;
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void startApp() throws Exception {
        pages = "http://127.0.0.1:" + host.server.port() + "/pages/";
        host.launchToMain(WAIT);
    }

    private Fragment content() {
        return ((MainActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
    }

    private WebView webView() {
        // Returns null while the content fragment has no view, so the waits can poll until a
        // page's WebView exists.
        return content().getView() == null ? null : host.viewOf(WebView.class);
    }

    @Test
    public void surveyAndMapLoadTheirPagesInTheApiLanguage() throws Exception {
        host.openPage("Survey");
        host.runUntil(WAIT, () -> webView() != null);
        // The survey URL carries the language as language=eng, and the JavaScript, DOM storage and
        // file access settings must all be on.
        assertEquals(pages + "survey.html?language=eng", shadowOf(webView()).getLastLoadedUrl());
        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getAllowFileAccess());
        // Exactly one HEAD request shows that the survey page is probed once on the server before
        // it is loaded.
        assertEquals(1, host.server.requestCount("HEAD /pages/survey.html"));

        // straight from one web page to the other
        host.openPage("Flight map");
        host.runUntil(WAIT, () -> content() instanceof MapFragment && webView() != null);
        WebView map = webView();
        assertEquals(pages + "map.html?maplang=eng", shadowOf(map).getLastLoadedUrl());
        // leaving blanks the page, coming back loads it again
        host.leaveAndReturn();
        // The same WebView instance is checked: its last data load is the empty string, and its
        // last URL load is the map again.
        assertEquals("", shadowOf(map).getLastLoadDataWithBaseURL().data);
        assertEquals(pages + "map.html?maplang=eng", shadowOf(map).getLastLoadedUrl());

        // the language follows
        MainActivity english = (MainActivity) host.current;
        ((Spinner) english.findViewById(R.id.rw_action_bar_lang_spinner)).setSelection(1);
        host.runUntil(WAIT, () -> host.current instanceof MainActivity && host.current != english);
        host.openPage("Carte du vol");
        host.runUntil(WAIT, () -> webView() != null);
        assertEquals(pages + "map.html?maplang=fra", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void theFlightProgressWidgetOpensTheMap() throws Exception {
        host.openPage("Survey");
        // Clicking the overlay from the survey must replace the content with MapFragment and load
        // the map in English.
        host.current.findViewById(R.id.rw_ttd_overlay).performClick();
        host.runUntil(WAIT, () -> content() instanceof MapFragment && webView() != null);
        assertEquals(pages + "map.html?maplang=eng", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void aMissingOrLatePageShowsTheErrorAndNoPage() throws Exception {
        // A 404 for the map must give the map's own failure toast and leave no WebView.
        host.server.setPageAnswer("map.html", 404, 0);
        host.openPage("Flight map");
        host.runUntil(WAIT, () -> ShadowToast.showedToast(host.current.getString(R.string.rw_map_load_failed)));
        assertNull(webView());

        // The survey answer is held back 4000 ms. The test expects the app to give up, show its
        // survey message and leave no WebView.
        host.server.setPageAnswer("survey.html", 0, 4000);
        host.openPage("Survey");
        host.runUntil(WAIT, () -> ShadowToast.showedToast("Survey could not be loaded."));
        assertNull(webView());
    }
}
