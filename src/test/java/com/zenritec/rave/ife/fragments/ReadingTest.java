/*
 * Reads magazines and news articles in the running app against the stub server. It covers the
 * email prompt before a first PDF, handing the downloaded PDF to an outside viewer, failed checks
 * and downloads, publications shown in a web view, and article text with font size and colour
 * toggles. startApp clears the dialog's static enteredEmail before launch, so a value typed in one
 * test does not carry into the next. Whether an email was given is kept in default shared
 * preferences under EMAIL_ASKED; emailAlreadyGiven sets it to skip the prompt. Viewer intents the
 * app sends out are read from host.external, and analytics from the server's event counts.
 */
package com.zenritec.rave.ife.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.dialogs.EmailRequestDialog;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Reading (J13, J14): e-reader PDFs and news articles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {
    private static final long WAIT = 10000;
    /**
     * This key must match the one the app writes; emailAsked reads it with false as the default.
     */
    private static final String EMAIL_ASKED = "com.zenritec.rave.ife.email.request";
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void startApp() throws Exception {
        EmailRequestDialog.enteredEmail = null;
        host.launchToMain(WAIT);
    }

    private View view(int id) {
        return host.current.findViewById(id);
    }

    private Fragment overlay() {
        return ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
    }

    private boolean emailAsked() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(EMAIL_ASKED, false);
    }

    private void emailAlreadyGiven() {
        // commit writes synchronously, so the flag is stored before the first tap.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(EMAIL_ASKED, true).commit();
    }

    /** The page, then its item at that place; waits for the details. */
    private MediaDetailsFragment open(String page, int item) throws Exception {
        host.openPage(page);
        AdapterView<?> grid = (AdapterView<?>) view(R.id.rw_collection_grid_view);
        host.runUntil(WAIT, () -> grid.getChildCount() > item);
        host.clickItem(grid, item);
        // The view must exist too, since callers look up detail views right after this returns.
        host.runUntil(WAIT, () -> overlay() instanceof MediaDetailsFragment && overlay().getView() != null);
        return (MediaDetailsFragment) overlay();
    }

    private boolean emailDialogShows() {
        // A shown dialog alone is not enough; the fragment with the email dialog's tag must also
        // be attached.
        return host.dialog() != null && ((FragmentActivity) host.current).getSupportFragmentManager()
                .findFragmentByTag(EmailRequestDialog.class.getSimpleName()) != null;
    }

    private void pressOk() throws Exception {
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the click's handling time to finish before the caller checks the result.
        host.run(200);
    }

    private boolean errorToastShown() {
        // Only the latest toast counts, so tests reset ShadowToast between attempts to stop an old
        // toast from matching.
        return host.current.getString(R.string.rw_pdf_playback_error_dialog_message).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMagazineAsksForAnEmailThenDownloadsItsPdfForTheViewer() throws Exception {
        open("Magazines", 0);
        host.runUntil(WAIT, () -> ((ImageView) view(R.id.rw_details_image_mirror)).getDrawable() != null);
        assertTrue(host.texts().containsAll(Arrays.asList("Atlas Monthly", "Atlas Press", "42 \u00B7 May 2025",
                "Maps, routes and places.", "64 pages")));

        host.tap(view(R.id.rw_details_read_button));
        host.runUntil(WAIT, this::emailDialogShows);
        // OK with an empty field gives the invalid-email toast, keeps the dialog open and leaves
        // the flag unset.
        pressOk();
        host.runUntil(WAIT, () -> emailDialogShows() && host.current.getString(R.string.rw_email_request_invalid_email)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(emailAsked());
        host.viewOf(EditText.class).setText("ana@example.com");
        pressOk();
        // The flag is stored as soon as a valid address is accepted.
        assertTrue(emailAsked());

        host.runUntil(WAIT, () -> !host.external.isEmpty());
        Intent viewer = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("file", viewer.getData().getScheme());
        // The file the viewer gets holds exactly the bytes the stub server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/assets/atlas.pdf")),
                Files.readAllBytes(Paths.get(viewer.getData().getPath())));
        host.runUntil(WAIT, () -> host.server.playbackEventCount("501-pdf", AnalyticsEvent.STARTED.getCode()) == 1);
    }

    @Test
    public void aPdfThatFailsItsCheckOrItsDownloadShowsTheError() throws Exception {
        emailAlreadyGiven();
        // Item 1 fails its HEAD check, and each tap makes exactly one check.
        open("Magazines", 1);
        host.tap(view(R.id.rw_details_read_button));
        host.runUntil(WAIT, this::errorToastShown);
        assertEquals(1, host.server.requestCount("HEAD /api/assets/502-pdf.pdf"));
        // the attempt is over: the next tap checks again
        ShadowToast.reset();
        host.tap(view(R.id.rw_details_read_button));
        host.runUntil(WAIT, this::errorToastShown);
        assertEquals(2, host.server.requestCount("HEAD /api/assets/502-pdf.pdf"));

        // Item 0 passes its check, but its download now fails, so each tap still checks once,
        // shows the error and sends no viewer intent.
        host.server.setPdfDownloadsFail(true);
        host.current.onBackPressed();
        ShadowToast.reset();
        open("Magazines", 0);
        host.tap(view(R.id.rw_details_read_button));
        host.runUntil(WAIT, this::errorToastShown);
        assertEquals(1, host.server.requestCount("HEAD /api/assets/501-pdf.pdf"));
        ShadowToast.reset();
        host.tap(view(R.id.rw_details_read_button));
        host.runUntil(WAIT, this::errorToastShown);
        assertEquals(2, host.server.requestCount("HEAD /api/assets/501-pdf.pdf"));
        assertTrue(host.external.isEmpty());
    }

    @Test
    public void aPublicationWithoutAPdfOpensItsPageInsideTheDetailsAndBackClosesItFirst() throws Exception {
        emailAlreadyGiven();
        // Item 2 has no PDF, so the read button loads its HTML page into a WebView inside the
        // details.
        PdfDetailsFragment details = (PdfDetailsFragment) open("Magazines", 2);
        host.tap(view(R.id.rw_details_read_button));
        host.runUntil(WAIT, () -> host.viewOf(WebView.class) != null);
        assertEquals("http://" + host.server.host() + "/assets/503-html.html", shadowOf(host.viewOf(WebView.class)).getLastLoadedUrl());
        host.runUntil(WAIT, () -> host.server.playbackEventCount("503-html", AnalyticsEvent.STARTED.getCode()) == 1);

        // The first back only hides the web view; the same details fragment stays and a STOPPED
        // event is counted.
        host.current.onBackPressed();
        host.run(300);
        assertFalse(details.isWebViewShown());
        assertSame(details, overlay());
        host.runUntil(WAIT, () -> host.server.playbackEventCount("503-html", AnalyticsEvent.STOPPED.getCode()) == 1);
        // The second back then closes the details.
        host.current.onBackPressed();
        host.runUntil(WAIT, () -> overlay() == null);
    }

    @Test
    public void anArticleShowsItsBodyAsTextAndTheFontSizeToggles() throws Exception {
        open("News", 1);
        TextView body = (TextView) view(R.id.rw_details_text);
        TextView title = (TextView) view(R.id.rw_details_title);
        host.runUntil(WAIT, () -> body.getText().toString().startsWith("After three days of wind"));
        assertTrue(host.texts().containsAll(Arrays.asList("Storm clears over the Atlantic", "Satellite view.",
                "R. Diaz \u00B7 Wire Service", "12 May 2025 \u00B7 Weather")));
        assertEquals(View.VISIBLE, view(R.id.rw_details_play_news_item).getVisibility());
        host.runUntil(WAIT, () -> ((ImageView) view(R.id.rw_details_image)).getDrawable() != null);
        host.runUntil(WAIT, () -> host.server.playbackEventCount("602-text", AnalyticsEvent.STARTED.getCode()) == 1);

        float normal = body.getTextSize();
        float titleNormal = title.getTextSize();
        // Each tap toggles between normal and 1.2 times size, within half a unit; for example, 20
        // becomes 24, and a second tap restores 20.
        host.tap(view(R.id.rw_details_button_font_size));
        assertEquals(normal * 1.2f, body.getTextSize(), 0.5f);
        assertEquals(titleNormal * 1.2f, title.getTextSize(), 0.5f);
        host.tap(view(R.id.rw_details_button_font_size));
        assertEquals(normal, body.getTextSize(), 0.5f);

        int dark = body.getCurrentTextColor();
        // The colour theme toggles the same way: one tap changes the text colour and a second
        // brings back the original.
        host.tap(view(R.id.rw_details_button_color_theme));
        assertTrue(dark != body.getCurrentTextColor());
        host.tap(view(R.id.rw_details_button_color_theme));
        assertEquals(dark, body.getCurrentTextColor());
    }

    @Test
    public void anArticleLeftBeforeItsBodyCameDropsItsRequest() throws Exception {
        // The article's body is answered two seconds late, and back is pressed before it comes.
        host.server.setLateAnswers("/api/assets/601-text", 2000);
        Fragment article = open("News", 0);
        host.current.onBackPressed();
        host.runUntil(WAIT, () -> article.getActivity() == null);
        // Running past the delay lets the late answer arrive; the count shows the request was not
        // repeated.
        host.run(2500);
        assertEquals(1, host.server.requestCount("GET /api/assets/601-text.html"));
    }

    @Test
    public void anArticleWhoseBodyFailsShowsTheRest() throws Exception {
        open("News", 2);
        // Waits until the loading indicator is gone; the failed body leaves empty text and no
        // error dialog, while the rest of the article still shows.
        host.runUntil(WAIT, () -> view(R.id.rw_details_text_progress).getVisibility() == View.GONE);
        assertEquals("", ((TextView) view(R.id.rw_details_text)).getText().toString());
        assertTrue(host.texts().containsAll(Arrays.asList("Museum night returns", "K. Ito \u00B7 City Desk")));
        assertNull(host.dialog());
    }
}
