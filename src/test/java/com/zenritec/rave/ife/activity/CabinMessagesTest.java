/*
 * Robolectric tests that launch the app to its main activity, then act as the cabin crew by
 * posting requests to the host's local server and waiting on what the app shows or sends back.
 * startApp holds every test until the app has subscribed to the service-interruption topic and
 * fetched the service status, so no crew event goes out before the app can receive it. crew()
 * posts one action and runs the app briefly. The tests cover the announcement and decompression
 * overlays, the deactivation countdown, resubscribing after the socket drops, and the restart that
 * follows a service interruption.
 */
package com.zenritec.rave.ife.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.dialog.MessageDialog;
import com.zenritec.rave.ife.dialog.RestartDialog;
import com.zenritec.rave.ife.fragments.SlideMenuFragment;
import com.zenritec.rave.ife.host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Cabin messages (J17): announcements, deactivation, service interruption, flight info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CabinMessagesTest {
    /**
     * Upper bound in milliseconds for each runUntil wait.
     */
    private static final long WAIT = 10000;
    private MainActivity main;
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void startApp() throws Exception {
        main = (MainActivity) host.launchToMain(WAIT);
        // subscribed, and the service status applied, before the crew acts
        host.runUntil(WAIT, () -> host.server.subscribers("/topic/serviceinterruption") == 1 && host.server.requestCount("GET /api/servicestatus") > 0);
        // After the condition holds, the app runs a further 200 ms before any test acts.
        host.run(200);
    }

    /** A request of the cabin crew's panel. */
    private void crew(String actionAndQuery) throws Exception {
        // The action and its parameters travel in the path and query, for example "pa?state=on".
        HttpURLConnection crew = (HttpURLConnection) new URL("http://127.0.0.1:" + host.server.port() + "/crew/" + actionAndQuery).openConnection();
        crew.setRequestMethod("POST");
        // Reading the input stream makes the request go out. HttpURLConnection throws on an error
        // status, so a refused crew action fails the test here.
        try (InputStream in = crew.getInputStream()) {
            assertEquals(200, crew.getResponseCode());
        }
        // The app runs 100 ms so that it can handle the event the server pushes.
        host.run(100);
    }

    private SlideMenuFragment menu() {
        return (SlideMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.rw_slide_menu_fragment_holder);
    }

    @Test
    public void anAnnouncementCoversTheScreenLocksTheMenuAndIsReceivedOnce() throws Exception {
        View announcement = main.findViewById(R.id.rw_pa_view).findViewById(R.id.rw_background_view);
        crew("pa?state=on");
        host.runUntil(WAIT, () -> announcement.getVisibility() == View.VISIBLE);
        // True means the overlay consumes the touch, so nothing beneath it receives the press.
        assertTrue(announcement.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        // a track that fails meanwhile, as the audio service reports it, shows no dialog over it
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.siemens.m4x.airtransat.services.action.CONTENT_ERROR"));
        host.run(100);
        // A track error broadcast while the announcement is up adds no MessageDialog fragment
        // under its class-name tag.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getSimpleName()));
        host.tap(main.findViewById(R.id.rw_action_bar_menu_button_fl));
        // The menu button does nothing while the announcement covers the screen.
        assertFalse(menu().isMenuOpen());
        host.runUntil(WAIT, () -> host.server.requestCount("SEND /pa/receipt") == 1);
        // The receipt carries the device's opaque user id.
        assertEquals(AppEnvironment.getInstance().getOpaqueUserId(), host.server.paReceipts().get(0).get("opaque_user_id"));
        crew("pa?state=on");
        host.run(300);
        // A second "on" while the announcement is already showing sends no further receipt, so the
        // count is still 1 after 300 ms.
        assertEquals(1, host.server.requestCount("SEND /pa/receipt"));

        // decompression covers the announcement while it lasts
        View decompression = main.findViewById(R.id.rw_decompression_view).findViewById(R.id.rw_background_view);
        crew("decompression?state=on");
        // Both views must change together: decompression shows and the announcement hides, then
        // the reverse when decompression ends.
        host.runUntil(WAIT, () -> decompression.getVisibility() == View.VISIBLE && announcement.getVisibility() == View.GONE);
        crew("decompression?state=off");
        host.runUntil(WAIT, () -> decompression.getVisibility() == View.GONE && announcement.getVisibility() == View.VISIBLE);

        crew("pa?state=off");
        host.runUntil(WAIT, () -> announcement.getVisibility() == View.GONE);
        host.tap(main.findViewById(R.id.rw_action_bar_menu_button_fl));
        // With the announcement gone, the same menu button opens the menu again.
        assertTrue(menu().isMenuOpen());

        // flight info updates the time to destination in the action bar
        crew("flightinfo?ttd=80&dtd=650&cpd=2400");
        // ttd=80 is shown as "1:20", that is 80 split into 1 unit of 60 and a remainder of 20.
        host.runUntil(WAIT, () -> "1:20".equals(((TextView) main.findViewById(R.id.rw_flight_duration_text)).getText().toString()));
    }

    @Test
    public void aDeactivationCountsDownOnceAndBlocksBackMeanwhile() throws Exception {
        crew("deactivation?seconds=2");
        host.runUntil(WAIT, main::isDeactivationShown);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // a second one while the first is pending is ignored
        crew("deactivation?seconds=60");
        // The timeout still holds 2000, the first request's 2 seconds in milliseconds, which shows
        // that the 60-second request was ignored.
        assertEquals(2000, AppEnvironment.getInstance().timeout);
        host.runUntil(WAIT, () -> !main.isDeactivationShown());
        // Once the countdown ends, the app may be exited.
        assertTrue(main.canExitApp());
    }

    @Test
    public void theSocketComesBackWithTheNetworkOrAfterAMinuteWithoutFrames() throws Exception {
        String topic = "/topic/serviceinterruption";
        // The server drops every subscription, and the test waits until none is left.
        host.server.closeBroadcasts();
        host.runUntil(WAIT, () -> host.server.subscribers(topic) == 0);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the change makes the app see itself
        // offline. Restoring the network and broadcasting again must bring the subscription back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(200);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil(WAIT, () -> host.server.subscribers(topic) == 1);

        host.server.closeBroadcasts();
        host.runUntil(WAIT, () -> host.server.subscribers(topic) == 0);
        // This time the network never changes. Advancing time by 62 s, past a minute without
        // frames, is what triggers the resubscription.
        host.pass(62000);
        host.runUntil(WAIT, () -> host.server.subscribers(topic) == 1);
    }

    @Test
    public void aServiceInterruptionRestartsTheAppUntilTheServiceIsBack() throws Exception {
        crew("service?state=interrupted");
        host.runUntil(WAIT, () -> host.current instanceof SplashActivity && host.dialog() != null
                && ((SplashActivity) host.current).getSupportFragmentManager().findFragmentByTag(RestartDialog.class.getSimpleName()) != null);
        // The interruption finishes the main activity and leaves the splash screen with its
        // restart dialog.
        assertTrue(main.isFinishing());
        // The service is marked ready before the dialog's positive button is pressed, so the
        // restart can reach the main screen with entertainment on.
        crew("service?state=ready");
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(WAIT, () -> host.current instanceof MainActivity && AppEnvironment.getInstance().entertainmentOn);
    }
}
