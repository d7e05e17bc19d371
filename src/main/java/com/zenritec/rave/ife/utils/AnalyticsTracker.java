package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import com.a.a.u;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.models.PostObject;
import com.zenritec.rave.ife.request.PlaybackEventRequest;

/**
 * Reports player state events to the server.
 */
public class AnalyticsTracker {

    /**
     * Null until the configuration is loaded.
     */
    private static String getPlayerStateUrl() {
        return AppEnvironment.getInstance().configuration != null ? AppEnvironment.getInstance().configuration.getPlayerStateUrl() : null;
    }

    public static void reportPlayerState(AnalyticsEvent event, String assetId, int ms) {
        reportPlayerState(event, assetId, ms, null);
    }

    /**
     * With no player-state URL the event is only logged and nothing is sent. Acceptance or
     * rejection by the server is only logged, and callers get no result.
     */
    public static void reportPlayerState(AnalyticsEvent event, String assetId, int ms, String language) {
        b.a.a_2.c("event " + event.name() + "[" + event.getState() + "] for assetId [" + assetId + "] and time [" + ms + "] language [" + language + "]");
        String playerStateUrl = getPlayerStateUrl();

        if (!TextUtils.isEmpty(playerStateUrl)) {
            PostObject object = new PostObject();
            object.state = event.getState();
            object.asset_id = assetId;
            object.time = ms;
            object.language = language;
            PlaybackEventRequest request = new PlaybackEventRequest(playerStateUrl, object, new com.a.a.p.b_2<Boolean>() {
                @Override
                public void a(Boolean response) {
                    b.a.a_2.c("player status accepted by server");
                }
            }, new com.a.a.p.a_2() {
                @Override
                public void a(u error) {
                    b.a.a_2.c("player status not accepted by server with:" + error.getMessage());
                }
            });
            // Every request passes the same value, the simple name "PlaybackEventRequest".
            request.a((Object) PlaybackEventRequest.class.getSimpleName());
            AppEnvironment.getInstance().requestQueue.a(request);
        }
    }
}
