/*
 * Covers the seat-pairing rules: where pairing requests are routed, which TLS name checks apply to
 * them, the pairing request body, when the pairing and seat-control menu rows appear, and which
 * zonal announcements reach this device. PairingManager and PaStatus are singletons shared by
 * every test here, so unpair resets both after each test. The seat helper writes PairingManager's
 * private paired and seatZone fields through reflection, giving a confirmed seat without any
 * network exchange. The routing tests reach the Volley HurlStack inside AppEnvironment's SSL
 * request queue through private field names.
 */
package com.zenritec.rave.ife.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.toolbox.HurlStack;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.host.AppHost;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.utils.RequestBodies;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {

    @After
    public void unpair() {
        PairingManager.getInstance().reset();
        // Network readiness is switched off explicitly next to the resets, so the menu test's
        // setNetworkReady(true) cannot carry into another test.
        PairingManager.getInstance().setNetworkReady(false);
        PaStatus.getInstance().reset();
    }

    /** The seat as the pairing server confirmed it. */
    private static void seat(boolean paired, String zones) {
        // The field names are plain strings, so renaming them in PairingManager breaks this helper
        // only at run time.
        ReflectionHelpers.setField(PairingManager.getInstance(), "paired", paired);
        ReflectionHelpers.setField(PairingManager.getInstance(), "seatZone", zones);
    }

    @Test
    public void pairingUrlsGoToTheConfiguredHostAndPortThroughThePinnedCertificate() throws Exception {
        AppHost.writeRaveConfig("<PairingDomain>link.cabin.example:9443</PairingDomain>");
        // mNetwork, mBaseHttpStack, mSslSocketFactory and mUrlRewriter are private Volley fields
        // read by name, so a rename fails here at run time, not at compile time.
        Object stack = ReflectionHelpers.getField(ReflectionHelpers.getField(
                AppEnvironment.getInstance().sslRequestQueue, "mNetwork"), "mBaseHttpStack");
        // The stack must carry its own SSL socket factory rather than relying on the default one.
        assertNotNull(ReflectionHelpers.getField(stack, "mSslSocketFactory"));
        HurlStack.UrlRewriter rewriter = ReflectionHelpers.getField(stack, "mUrlRewriter");
        // Pairing URLs on port 11015 take their host and port from PairingDomain even when the
        // original host differs, and the path is kept. The http API URL passes through unchanged.
        assertEquals("https://link.cabin.example:9443/pairings/7/status", rewriter.rewriteUrl("https://link.cabin.example:11015/pairings/7/status"));
        assertEquals("https://link.cabin.example:9443/seats/12A", rewriter.rewriteUrl("https://link.example:11015/seats/12A"));
        assertEquals("http://127.0.0.1:8080/api/x", rewriter.rewriteUrl("http://127.0.0.1:8080/api/x"));
        // The rewriter was fetched before the config changed, yet it follows the new
        // PairingDomain. It therefore reads the setting at call time, not at construction.
        AppHost.writeRaveConfig("<PairingDomain>link2.cabin.example:9443</PairingDomain>");
        assertEquals("https://link2.cabin.example:9443/x", rewriter.rewriteUrl("https://link.cabin.example:11015/x"));
    }

    @Test
    public void theAllowListIsForPairingConnectionsOnlyAndDoesNotReplaceTheNameCheck() throws Exception {
        // Loads the certificate bundled in the app's assets, the one pairing connections are
        // checked against.
        final Certificate pinned = CertificateFactory.getInstance("X.509").generateCertificate(
                RuntimeEnvironment.getApplication().getAssets().open("star_rave_zii_aero.pem"));
        // a TLS session whose server showed the bundled certificate (made for link.cabin.example)
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SSLSession.class},
                (proxy, method, args) -> "getPeerCertificates".equals(method.getName()) ? new Certificate[] {pinned} : null);
        // the process keeps the platform's check: a listed name the certificate is not for is refused
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("link1.cabin.example", session));
        // The proxy session answers only getPeerCertificates and gives null for every other
        // method, so each verifier here can judge only from that certificate.
        assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("link.cabin.example", session));
        Object stack = ReflectionHelpers.getField(ReflectionHelpers.getField(
                AppEnvironment.getInstance().sslRequestQueue, "mNetwork"), "mBaseHttpStack");
        // Calls HurlStack's protected createConnection through reflection, which gives the
        // connection a pairing request would use, with the verifier the stack installs.
        HttpsURLConnection connection = ReflectionHelpers.callInstanceMethod(stack, "createConnection",
                ReflectionHelpers.ClassParameter.from(URL.class, new URL("https://link.cabin.example:9443/x")));
        // Even on a pairing connection, a name the certificate was not issued for is refused. The
        // allow list therefore adds to the name check rather than replacing it.
        assertTrue(connection.getHostnameVerifier().verify("link.cabin.example", session));
        assertFalse(connection.getHostnameVerifier().verify("link1.cabin.example", session));
    }

    @Test
    public void thePairingBodyCarriesTheCodeAsANumber() throws Exception {
        // The code is sent as a number, so leading zeros are lost ("0042" becomes 42). A code with
        // a non-digit yields an empty JSON object instead of an exception.
        assertEquals(1234, new JSONObject(RequestBodies.pairingBody("1234")).getInt("pairing_code"));
        assertEquals(42, new JSONObject(RequestBodies.pairingBody("0042")).getInt("pairing_code"));
        assertEquals("{}", RequestBodies.pairingBody("12a"));
    }

    /**
     * Reduces a menu to its type strings, so a whole menu compares as one list.
     */
    private static List<String> types(Category[] items) {
        List<String> types = new ArrayList<String>();
        for (Category item : items) {
            types.add(item.type);
        }
        return types;
    }

    @Test
    public void theMenuHasThePairingRowWhenTheServerAnswersAndTheSeatControlRowWhenPaired() {
        ConfigurationModel model = new ConfigurationModel();
        Category home = new Category();
        home.type = "HomePage";
        model.menuItems = new Category[] {home};
        AppEnvironment.getInstance().configuration = model;
        // Before the network is ready, only the server's own items are returned.
        assertEquals(Arrays.asList("HomePage"), types(model.getMenuItemsAccordingToPairing()));
        // Network readiness alone adds the pairing row, which is expected to carry menu item id
        // 502.
        PairingManager.getInstance().setNetworkReady(true);
        Category[] items = model.getMenuItemsAccordingToPairing();
        assertEquals(Arrays.asList("HomePage", "DevicePairingPage"), types(items));
        assertEquals(502, items[1].menuItemId);
        // Once paired, the seat-control row follows the pairing row, with view vpcu.
        seat(true, "2,3");
        items = model.getMenuItemsAccordingToPairing();
        assertEquals(Arrays.asList("HomePage", "DevicePairingPage", "DeviceControllingPage"), types(items));
        assertEquals("vpcu", items[2].view);
        PairingManager.getInstance().setNetworkReady(false);
        // With the network gone, both rows disappear even though the seat is still paired. Getting
        // only HomePage back also shows that earlier calls never stored the added rows in
        // model.menuItems.
        assertEquals(Arrays.asList("HomePage"), types(model.getMenuItemsAccordingToPairing()));
    }

    @Test
    public void aZonalAnnouncementReachesAPairedSeatInItsZonesAndEverySeatForTheWholeCabin() {
        PaStatus pa = PaStatus.getInstance();
        pa.setPaZonesTopic("/topic/pazones");
        // The space after the comma must not stop zone 3 from matching below.
        seat(true, "2, 3");
        // With seat zones 2 and 3, an announcement for zone 4 alone is reported false and leaves
        // announcements off.
        assertFalse(pa.updateZonalPaStatus("4"));
        assertFalse(pa.isPaActive());
        // A list that names zone 3 among other zones is enough to turn announcements on.
        assertTrue(pa.updateZonalPaStatus("3,7"));
        assertTrue(pa.isPaActive());
        // A later message without either seat zone turns announcements off again, and that is
        // reported true.
        assertTrue(pa.updateZonalPaStatus("7"));
        assertFalse(pa.isPaActive());
        // 0 and an empty zone string are both reported true, and after the empty one announcements
        // are off.
        assertTrue(pa.updateZonalPaStatus("0"));
        assertTrue(pa.updateZonalPaStatus(""));
        assertFalse(pa.isPaActive());
        // an unpaired device: only the whole cabin
        seat(false, null);
        // Without seat zones, a single zone does not reach the device, while -1, the whole-cabin
        // value here, turns announcements on.
        assertFalse(pa.updateZonalPaStatus("2"));
        assertTrue(pa.updateZonalPaStatus("-1"));
        assertTrue(pa.isPaActive());
    }
}
