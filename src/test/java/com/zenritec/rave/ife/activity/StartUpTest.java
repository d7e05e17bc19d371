/*
 * Drives the app's start-up from launch to the main screen against the local test server that the
 * AppHost rule provides. It covers the terms screen, server fallback, the password prompt, the
 * version checks, restart after failure, restored state and a lost network. Each test first sets
 * up the server or the written config, then launches and polls with runUntil for an activity or a
 * showing dialog fragment. The @Before step marks the terms as accepted so most launches skip that
 * screen. Buttons are pressed on whatever host.dialog() returns, so a test waits for the expected
 * dialog to show before pressing.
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
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.dialog.NoConnectionDialog;
import com.zenritec.rave.ife.dialog.OpenUrlDialog;
import com.zenritec.rave.ife.dialog.PasswordDialog;
import com.zenritec.rave.ife.dialog.RestartDialog;
import com.zenritec.rave.ife.host.AppHost;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.ThemeUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {
    /**
     * This is the limit passed to every runUntil call in this class.
     */
    private static final long WAIT = 10000;
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void configure() throws Exception {
        // The package name plus "_preferences" is the file that Android's default shared
        // preferences use, so the app finds the terms already accepted. The commit is synchronous,
        // so the value is in place before any launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("com.zenritec.rave.ife.terms.and.conditions", true).commit();
    }

    /** A loopback address where nothing listens. */
    private static String deadHost() throws Exception {
        // Port 0 lets the system choose a free port. The socket closes as the try block ends, so
        // the address names a loopback port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort() + "/api";
        }
    }

    private void press(int button) {
        ((AlertDialog) host.dialog()).getButton(button).performClick();
    }

    /**
     * Returns true only if a fragment of the given type is attached to the current activity and
     * its dialog exists and is showing. A dismissed dialog fragment, or one not yet shown, does
     * not count. The cast requires the current activity to be a FragmentActivity.
     */
    private boolean dialogOfType(Class<?> type) {
        for (Fragment f : ((FragmentActivity) host.current).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void termsOnFirstRunThenStraightOn() throws Exception {
        // Clearing the preferences undoes the @Before acceptance, so this first launch must land
        // on TermsActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().clear().commit();
        assertTrue(host.launch() instanceof TermsActivity);
        host.current.findViewById(R.id.rw_terms_agree_button).performClick();
        host.runUntil(WAIT, () -> host.current instanceof MainActivity);

        // After end, the second launch is expected to skip the terms, because the agree click must
        // have stored the acceptance.
        host.end();
        assertTrue(!(host.launch() instanceof TermsActivity));
        host.runUntil(WAIT, () -> host.current instanceof MainActivity);
    }

    @Test
    public void startsOnTheFallbackServerWithItsConfigurationLanguageAndTheme() throws Exception {
        // The primary URL points at a dead loopback port and the fallback at the test server, so
        // reaching MainActivity shows that the fallback was used.
        AppHost.writeRaveConfig("<ServerUrl>" + deadHost() + "</ServerUrl><ServerFallbackUrl>" + host.server.host() + "</ServerFallbackUrl>");
        // The initialized flag is static, so it is reset through reflection; that way the
        // isInitialized assertion below depends on this start-up alone.
        Field initialized = ThemeUtils.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // The count is taken before launch and compared as a delta, so only requests made by this
        // launch are measured.
        int posts = host.server.requestCount("POST /api/configuration");

        host.launch();
        host.runUntil(WAIT, () -> host.current instanceof MainActivity);

        assertEquals(host.server.host(), ServerConfig.apiHost);
        assertEquals("2.1", ServerConfig.appVersion);
        // API 2.x sends the device by POST
        assertEquals(posts + 1, host.server.requestCount("POST /api/configuration"));
        assertTrue(host.server.lastConfigurationBody().contains("\"os_name\":\"Android\""));
        assertEquals("eng", host.server.currentLanguage());
        assertTrue(ThemeUtils.isInitialized());
        // Two home pages are expected from the configuration that the test server returns.
        assertEquals(2, ThemeUtils.getHomePages().length);

        // the side menu lists the configuration's menu items
        host.tap(host.current.findViewById(R.id.rw_action_bar_menu_button_fl));
        assertTrue(host.texts().containsAll(Arrays.asList("Home", "Movies", "TV", "Music", "Magazines", "News", "Flight map", "Survey")));
    }

    @Test
    public void bothServersDownEndsInTheRestartDialog() throws Exception {
        // Both URLs are dead ports, so neither server answers. Once RestartDialog shows, apiHost
        // must still be null, because no host was adopted.
        AppHost.writeRaveConfig("<ServerUrl>" + deadHost() + "</ServerUrl><ServerFallbackUrl>" + deadHost() + "</ServerFallbackUrl>");
        host.launch();
        host.runUntil(WAIT, () -> dialogOfType(RestartDialog.class));
        assertNull(ServerConfig.apiHost);
    }

    private EditText passwordField() {
        return host.viewOf(EditText.class);
    }

    @Test
    public void passwordIsAskedUntilRightAndConfigurationIsNotFetchedAgain() throws Exception {
        // Version "1.0" puts the server on the 1.x API, so the counts below measure GET requests.
        host.server.setPassword("secret");
        host.server.setApiVersions("1.0");
        int gets = host.server.requestCount("GET /api/configuration");
        host.launch();
        host.runUntil(WAIT, () -> dialogOfType(PasswordDialog.class));
        // API 1.x fetches the configuration by GET
        assertEquals(gets + 1, host.server.requestCount("GET /api/configuration"));

        // The password is submitted three times: empty, wrong, then right. After each of the first
        // two, the test waits for PasswordDialog to be showing again.
        press(DialogInterface.BUTTON_POSITIVE); // empty
        host.runUntil(WAIT, () -> dialogOfType(PasswordDialog.class));
        passwordField().setText("wrong");
        press(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(WAIT, () -> dialogOfType(PasswordDialog.class));
        passwordField().setText("secret");
        press(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(WAIT, () -> host.current instanceof MainActivity);
        // The GET count is still gets + 1, which shows that accepting the password let start-up go
        // on without fetching the configuration again.
        assertEquals(gets + 1, host.server.requestCount("GET /api/configuration"));
    }

    @Test
    public void cancellingThePasswordLeaves() throws Exception {
        host.server.setPassword("secret");
        host.launch();
        host.runUntil(WAIT, () -> dialogOfType(PasswordDialog.class));
        // The negative button cancels the prompt, and the wait ends once the current activity is
        // finishing.
        press(DialogInterface.BUTTON_NEGATIVE);
        host.runUntil(WAIT, () -> host.current.isFinishing());
    }

    @Test
    public void newerAppVersionOpensTheWebClient() throws Exception {
        // The server advertises 2.1.0 as the latest version. This is expected to bring up
        // OpenUrlDialog, whose positive button sends a browser intent.
        host.server.setLatestAppVersion("2.1.0");
        host.launch();
        host.runUntil(WAIT, () -> dialogOfType(OpenUrlDialog.class));
        press(DialogInterface.BUTTON_POSITIVE);
        // host.external collects the intents the app sends outside itself. The first one must be a
        // VIEW intent for the server's /webclient/ page, and the app must be finishing.
        host.runUntil(WAIT, () -> !host.external.isEmpty());
        Intent browser = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:" + host.server.port() + "/webclient/", browser.getDataString());
        assertTrue(host.current.isFinishing());
    }

    @Test
    public void serviceNotAvailableOffersARestartThatRetries() throws Exception {
        // The server first reports that it is not ready, so start-up ends in RestartDialog. It is
        // made ready before the positive button is pressed, so the retry can reach MainActivity.
        host.server.setReady(false);
        host.launch();
        host.runUntil(WAIT, () -> dialogOfType(RestartDialog.class));
        host.server.setReady(true);
        press(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(WAIT, () -> host.current instanceof MainActivity);
    }

    @Test
    public void backWhileTheAppVersionCheckIsPendingLeavesForGood() throws Exception {
        // the version file answers after the request's first timeout, 2.5 s
        host.server.setPageAnswer("version.txt", 404, 3000);
        AppHost.writeRaveConfig("<ServerUrl>" + host.server.host() + "</ServerUrl><VersionCheckFileUrl>http://127.0.0.1:"
                + host.server.port() + "/pages/</VersionCheckFileUrl>");
        // The launch stops at SplashActivity while the version request is still waiting for its
        // delayed answer.
        assertTrue(host.launch() instanceof SplashActivity);
        host.current.onBackPressed();
        // Running 8000 ms lets the 3000 ms delayed 404 arrive well after back was pressed.
        // Start-up must still not open MainActivity.
        host.run(8000);
        assertFalse(host.current instanceof MainActivity);
    }

    @Test
    public void aSplashRestoredWhileItsConfigurationWasLoadingLoadsItAgain() throws Exception {
        // a saved state that says the configuration request was under way
        Bundle saved = new Bundle();
        // A second flag says the version check is still to be done, so the restored splash has
        // both steps ahead of it.
        saved.putBoolean("ConfigurationRequestInProgress", true);
        saved.putBoolean("ShouldCheckVersions", true);
        // The controller plays the creation sequence by hand with the saved bundle. The activity
        // is then handed to host so that runUntil polls it, and it is torn down at the end because
        // host did not launch it.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class)
                .create(saved).start().postCreate(saved).resume().visible();
        host.current = splash.get();
        host.runUntil(WAIT, () -> host.current instanceof MainActivity);
        splash.pause().stop().destroy();
    }

    @Test
    public void withoutNetworkAsksForWifiAndGoesOnWhenOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current active network is saved so it can be reported back later.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // With no active network, the app is expected to show NoConnectionDialog, whose positive
        // button opens the Wi-Fi settings.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.launch();
        host.runUntil(WAIT, () -> dialogOfType(NoConnectionDialog.class));
        press(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(WAIT, () -> !host.external.isEmpty());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, host.external.get(0).getAction());

        // the system reports the network back
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The connectivity broadcast is how the app learns that the network is back, so that
        // start-up can continue to MainActivity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil(WAIT, () -> host.current instanceof MainActivity);
    }
}
