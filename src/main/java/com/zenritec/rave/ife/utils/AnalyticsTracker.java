/*
 * Sends playback state events as Volley requests to the player-state URL taken from the current
 * configuration. Each call logs the event, builds a PostObject from the event code, asset id, time
 * in milliseconds and optional language, and queues a PlaybackEventRequest on the shared request
 * queue. The server's reply is only logged.
 */
package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.models.PostObject;
import com.zenritec.rave.ife.request.PlaybackEventRequest;
import timber.log.Timber;

/**
 * Reports player state events to the server.
 */
public class AnalyticsTracker {

    /**
     * Returns null when no configuration has been loaded yet.
     */
    private static String getPlayerStateUrl() {
        return AppEnvironment.getInstance().configuration != null ? AppEnvironment.getInstance().configuration.getPlayerStateUrl() : null;
    }

    public static void reportPlayerState(AnalyticsEvent event, String assetId, int ms) {
        // This overload sends the language as null.
        reportPlayerState(event, assetId, ms, null);
    }

    public static void reportPlayerState(AnalyticsEvent event, String assetId, int ms, String language) {
        Timber.i("event " + event.name() + "[" + event.getCode() + "] for assetId [" + assetId + "] and time [" + ms + "] language [" + language + "]");
        String playerStateUrl = getPlayerStateUrl();

        // A null or empty URL skips the request, so events raised before configuration arrives are
        // logged but not sent.
        if (!TextUtils.isEmpty(playerStateUrl)) {
            PostObject object = new PostObject();
            object.state = event.getCode();
            object.asset_id = assetId;
            object.time = ms;
            object.language = language;
            PlaybackEventRequest request = new PlaybackEventRequest(playerStateUrl, object, new Response.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    Timber.i("player status accepted by server");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.i("player status not accepted by server with:" + error.getMessage());
                }
            });
            // Tagging by class name lets all pending playback event requests be addressed as one
            // group in the Volley queue.
            request.setTag(PlaybackEventRequest.class.getSimpleName());
            AppEnvironment.getInstance().requestQueue.add(request);
        }
    }
}
