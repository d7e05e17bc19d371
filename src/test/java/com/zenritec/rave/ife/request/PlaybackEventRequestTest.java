/*
 * Checks the JSON that PlaybackEventRequest sends for a playback event and which HTTP statuses it
 * counts as received. The body helper fills a PostObject with fixed values and builds the request
 * with no listeners. It then parses getBody() back from UTF-8, so single fields can be asserted.
 */
package com.zenritec.rave.ife.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.models.PostObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEventRequestTest {

    private static JSONObject body(AnalyticsEvent state, String language) throws Exception {
        PostObject event = new PostObject();
        event.asset_id = "201-movie";
        // state holds the event's numeric code, not its name, so PAUSED is expected as 5 below.
        event.state = state.getCode();
        event.time = 95;
        event.language = language;
        return new JSONObject(new String(new PlaybackEventRequest("http://host/playerstate", event, null, null).getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void anEventCarriesItsLanguageOnlyForTrackChanges() throws Exception {
        // The language set on a pause event is left out of the body. client_type APP is present
        // although the test never sets it.
        JSONObject paused = body(AnalyticsEvent.PAUSED, "fra");
        assertEquals("201-movie", paused.getString("asset_id"));
        assertEquals(5, paused.getInt("state"));
        assertEquals(95, paused.getInt("time"));
        assertEquals("APP", paused.getString("client_type"));
        assertFalse(paused.has("language"));
        // Audio and subtitle changes keep the language exactly as given, including off for
        // subtitles.
        assertEquals("fra", body(AnalyticsEvent.AUDIO_CHANGE, "fra").getString("language"));
        assertEquals("off", body(AnalyticsEvent.SUBTITLE_CHANGE, "off").getString("language"));
    }

    @Test
    public void onlyCreatedOrAcceptedCountsAsReceived() {
        PlaybackEventRequest request = new PlaybackEventRequest("http://host/playerstate", new PostObject(), null, null);
        // Only 201 and 202 parse as success. 200 and 204 fail even though they are 2xx, and so
        // does 400.
        for (int status : new int[] {201, 202, 200, 204, 400}) {
            // The body and headers are empty, so the verdict rests on the status alone.
            NetworkResponse response = new NetworkResponse(status, new byte[0], Collections.<String, String>emptyMap(), false);
            assertEquals(String.valueOf(status), status == 201 || status == 202, request.parseNetworkResponse(response).isSuccess());
        }
    }
}
