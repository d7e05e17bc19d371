/*
 * Runs the startup requests through parsing and delivery without a network. The cases are choosing
 * the API version the server supports, loading the configuration with a branding override and
 * unknown menu types removed, and comparing the server's app version. The deliver helper parses a
 * 200 response on the test thread, then calls deliverResponse the way Volley's main-thread
 * delivery would. Listener calls and shared-state updates therefore happen before the asserts.
 */
package com.zenritec.rave.ife.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.VersionsModel;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartupRequestsTest {

    /**
     * Three menu items with an unknown type in the middle. The configuration tests expect that
     * item dropped, leaving Movies then Home in their original order.
     */
    private static final String MENU = "\"menu_items\":[{\"type\":\"VideoGuidePage\",\"text\":\"Movies\"},"
            + "{\"type\":\"Karaoke\",\"text\":\"Unknown\"},{\"type\":\"HomePage\",\"text\":\"Home\"}]";

    private static NetworkResponse response(int status, String body) {
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap(), false);
    }

    /** Parses the body on this thread and delivers it as Volley's main-thread delivery would. */
    private static <T> T deliver(ApiRequest<T> request, String body) {
        Response<T> parsed = request.parseNetworkResponse(response(200, body));
        // A failed parse fails the test here, rather than showing up later as a null result.
        assertTrue(parsed.isSuccess());
        request.deliverResponse(parsed.result);
        return parsed.result;
    }

    @Test
    public void versionsRequestPicksNewestSupportedUpToTwoOne() {
        // A one-element array lets the anonymous listener store the delivered model, since a
        // captured local cannot be reassigned.
        final VersionsModel[] got = new VersionsModel[1];
        Response.Listener<VersionsModel> listener = new Response.Listener<VersionsModel>() {
            @Override
            public void onResponse(VersionsModel response) {
                got[0] = response;
            }
        };
        // The server offers 1.0, 2.1, 2.0 and 3.0. 3.0 is above 2.1, so the newest version not
        // above 2.1 is picked, whatever the list order.
        deliver(new VersionsRequest("http://host/versions", listener, null),
                "{\"supported_versions\":[\"1.0\",\"2.1\",\"2.0\",\"3.0\"]}");
        assertEquals("2.1", got[0].usesVersion);
        assertFalse(got[0].versionIsNotSupported);
        // Delivery also sets the shared ServerConfig.appVersion.
        assertEquals("2.1", ServerConfig.appVersion);

        // With only 3.0 offered, nothing fits: the model is flagged unsupported and appVersion
        // falls back to 1.0.
        deliver(new VersionsRequest("http://host/versions", listener, null), "{\"supported_versions\":[\"3.0\"]}");
        assertTrue(got[0].versionIsNotSupported);
        assertEquals("1.0", ServerConfig.appVersion);
    }

    @Test
    public void configurationRequestsOverrideBrandingAndDropUnknownCategories() throws Exception {
        // The override in the config file must replace the branding link that the server sends.
        AppHost.writeRaveConfig("<OverrideBrandingUrlWith>http://theme.test/brand</OverrideBrandingUrlWith>");
        final ConfigurationModel[] got = new ConfigurationModel[1];
        Response.Listener<ConfigurationModel> listener = new Response.Listener<ConfigurationModel>() {
            @Override
            public void onResponse(ConfigurationModel response) {
                got[0] = response;
            }
        };

        deliver(new ConfigurationRequest("http://host/configuration", listener, null),
                "{\"_links\":{\"branding\":{\"href\":\"http://host/branding\"}}," + MENU + "}");
        assertEquals("http://theme.test/brand", got[0].links.get("branding").href);
        Category[] items = got[0].menuItems;
        // Karaoke is not a known page type, so it is removed and two items remain.
        assertEquals(2, items.length);
        assertEquals("Movies", items[0].text);
        assertEquals("Home", items[1].text);

        // the POST form adds the link when the server sends none
        deliver(new ConfigurationPostRequest("http://host/configuration", "{}", listener, null),
                "{\"_links\":{}," + MENU + "}");
        // The POST variant drops the unknown menu type as well.
        assertEquals("http://theme.test/brand", got[0].links.get("branding").href);
        assertEquals(2, got[0].menuItems.length);
    }

    @Test
    public void versionCheckSucceedsOnlyForNewerServerVersion() {
        // A host is set before the request is built. Nothing is sent here, because only the parser
        // runs.
        ServerConfig.apiHost = "127.0.0.1:1/api";
        VersionCheckRequest request = new VersionCheckRequest(null, null);
        // Versions compare part by part as numbers: 2.0.70 and 2.1 count as newer, while 2.0.69
        // and 2.0.9 do not. Compared as text, 2.0.9 would sort after 2.0.70. The trailing newline
        // in the first body is tolerated.
        assertTrue(request.parseNetworkResponse(response(200, "2.0.70\n")).isSuccess());
        assertTrue(request.parseNetworkResponse(response(200, "2.1")).isSuccess());
        assertFalse(request.parseNetworkResponse(response(200, "2.0.69")).isSuccess());
        assertFalse(request.parseNetworkResponse(response(200, "2.0.9")).isSuccess());
        // A non-200 status fails even when the body holds a far higher version.
        assertFalse(request.parseNetworkResponse(response(404, "9.9")).isSuccess());
    }
}
