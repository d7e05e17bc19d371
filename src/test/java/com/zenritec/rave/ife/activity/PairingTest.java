/*
 * Robolectric tests of pairing the device with a seat and of the seat-control page. The app is
 * pointed at the host's local server with its pairing endpoints before launch, and the crew's
 * accept, cancel and unpair actions come through host.server.crew. The tests follow each outcome
 * through the pairing page layouts, the menu rows from AppEnvironment, the stored preferences and
 * the request counts the server records. The After method clears the PairingManager singleton's
 * state at the end of each test.
 */
package com.zenritec.rave.ife.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.fragments.PageLoadErrorFragment;
import com.zenritec.rave.ife.fragments.PairDeviceFragment;
import com.zenritec.rave.ife.fragments.SurveyWebViewFragment;
import com.zenritec.rave.ife.host.AppHost;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.pairing.PairingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;

/** Pairing the device with a seat over HTTPS, and the seat-control page (J16). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {
    private static final long WAIT = 10000;
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void startPairing() throws Exception {
        // The pairing endpoints are started and the app is pointed at the server before any test
        // launches it.
        host.server.startPairing();
        AppHost.pointAt(host.server);
    }

    @After
    public void unpair() {
        // the app process ends with the test: no pairing server reached
        PairingManager.getInstance().reset();
        PairingManager.getInstance().setNetworkReady(false);
    }

    private Fragment content() {
        return ((MainActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
    }

    private View view(int id) {
        return host.current.findViewById(id);
    }

    /**
     * The pairing and control pages appear as menu rows of a given type, so a row's presence shows
     * whether the app considers itself paired.
     */
    private boolean hasRow(String type) {
        for (Category item : AppEnvironment.getInstance().getMenuItems()) {
            if (type.equals(item.type)) {
                return true;
            }
        }
        return false;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pairByCodeThenTheSeatControlPageThenUnpair() throws Exception {
        host.launchToMain(WAIT);
        // The configuration is fetched once at launch.
        assertEquals(1, host.server.requestCount("GET /configuration"));
        host.openPage("Pair device");
        assertTrue(content() instanceof PairDeviceFragment);
        EditText code = (EditText) view(R.id.rw_device_pair_code);
        code.setText("1234");
        // The keyboard's done action submits the code, as the pair button does.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.runUntil(WAIT, () -> view(R.id.rw_device_pair_progress_frame).getVisibility() == View.VISIBLE);
        // The crew accepts only after the app has started polling this pairing's status URI.
        host.runUntil(WAIT, () -> host.server.requestCount("GET " + "/pairings/" + statusId() + "/status") > 0);
        host.server.crew("accept", "1234");
        host.runUntil(WAIT, () -> view(R.id.rw_device_pair_paired_layout).getVisibility() == View.VISIBLE && hasRow("DeviceControllingPage"));
        assertEquals("12A", ((TextView) view(R.id.rw_device_unpair_seat_nr_in_picture)).getText().toString());

        host.tap(view(R.id.rw_device_control_button));
        // In this environment the control page ends as a PageLoadErrorFragment holding a WebView.
        // That WebView's last URL carries the paired seat as a query parameter.
        host.runUntil(WAIT, () -> content() instanceof PageLoadErrorFragment && host.viewOf(WebView.class) != null);
        assertEquals("http://127.0.0.1:" + host.server.port() + "/pages/vpcu.html?seat=12A", shadowOf(host.viewOf(WebView.class)).getLastLoadedUrl());

        host.openPage("Pair device");
        host.runUntil(WAIT, () -> view(R.id.rw_device_pair_paired_layout).getVisibility() == View.VISIBLE);
        host.tap(view(R.id.rw_device_unpair_button));
        host.runUntil(WAIT, () -> view(R.id.rw_device_pair_unpaired_layout).getVisibility() == View.VISIBLE && !hasRow("DeviceControllingPage"));
        // Unpairing posts once to the seat's own unpair endpoint.
        assertEquals(1, host.server.requestCount("POST /pairings/12A/unpair"));
    }

    private String statusId() {
        String uri = PairingManager.getInstance().getStatusUri();
        return uri == null ? "" : uri.split("/")[4];
    }

    @Test
    public void aWrongCodeOrACancelledPairingReturnsToTheCodeInputWithThePrefsCleared() throws Exception {
        host.launchToMain(WAIT);
        host.openPage("Pair device");
        ((EditText) view(R.id.rw_device_pair_code)).setText("9999");
        host.tap(view(R.id.rw_device_pair_button));
        // A wrong code makes one POST and then returns to code input, with nothing pending.
        host.runUntil(WAIT, () -> host.server.requestCount("POST /pairings") == 1 && !PairingManager.getInstance().isPending()
                && view(R.id.rw_device_pair_unpaired_layout).getVisibility() == View.VISIBLE);

        ((EditText) view(R.id.rw_device_pair_code)).setText("1234");
        host.tap(view(R.id.rw_device_pair_button));
        // The token is stored once the request is accepted for a decision. The cancel is sent only
        // after that.
        host.runUntil(WAIT, () -> !prefs().getString("PREF_KEY_TOKEN", "").isEmpty());
        host.server.crew("cancel", "1234");
        host.runUntil(WAIT, () -> !PairingManager.getInstance().isPending()
                && view(R.id.rw_device_pair_unpaired_layout).getVisibility() == View.VISIBLE);
        // After the cancel, both preferences hold "" rather than being removed, since the default
        // of null is not returned.
        assertEquals("", prefs().getString("PREF_KEY_TOKEN", null));
        assertEquals("", prefs().getString("PREF_KEY_STATUS_URI", null));
    }

    @Test
    public void aPairingOutlivesLeavingTheAppAndEndsWhenTheCrewUnpairsTheSeat() throws Exception {
        host.launchToMain(WAIT);
        host.openPage("Pair device");
        ((EditText) view(R.id.rw_device_pair_code)).setText("5678");
        host.tap(view(R.id.rw_device_pair_button));
        // The crew accept is retried each time the condition is checked, until it succeeds and the
        // app reports itself paired.
        host.runUntil(WAIT, () -> host.server.crew("accept", "5678") && PairingManager.getInstance().isPaired());

        // leaving resets the pairing in memory; coming back restores it from the prefs and polls at once
        host.leaveAndReturn();
        host.runUntil(WAIT, () -> view(R.id.rw_device_pair_paired_layout).getVisibility() == View.VISIBLE && hasRow("DeviceControllingPage"));
        host.tap(view(R.id.rw_device_control_button));
        host.runUntil(WAIT, () -> content() instanceof PageLoadErrorFragment);

        // the seat is confirmed every 30 s: once the crew unpairs it, the control page goes
        int seats = host.server.requestCount("GET /seats/14C");
        host.server.crew("unpair", "14C");
        // Advancing 30 s, one confirmation interval, makes the app check the seat again and find
        // it unpaired.
        host.pass(30000);
        host.runUntil(WAIT, () -> !(content() instanceof PageLoadErrorFragment) && !hasRow("DeviceControllingPage"));
        assertTrue(host.server.requestCount("GET /seats/14C") > seats);
    }

    @Test
    public void withoutAnAnsweringPairingServerThereIsNoPairingRow() throws Exception {
        // Port 0 gives a free port, and the try block closes the socket once the config is
        // written, so the pairing domain names a port where nothing answers.
        try (ServerSocket nobody = new ServerSocket(0)) {
            AppHost.writeRaveConfig("<ServerUrl>" + host.server.host() + "</ServerUrl><PairingDomain>link.cabin.example:"
                    + nobody.getLocalPort() + "</PairingDomain>");
        }
        host.launchToMain(WAIT);
        // Without a reachable pairing server, the network is not ready and the pairing row is
        // missing, yet other pages such as the survey still open.
        assertFalse(PairingManager.getInstance().isNetworkReady());
        assertFalse(hasRow("DevicePairingPage"));
        host.openPage("Survey");
        assertTrue(content() instanceof SurveyWebViewFragment);
    }
}
