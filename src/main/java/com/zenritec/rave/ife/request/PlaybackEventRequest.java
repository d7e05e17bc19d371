/*
 * Reports a playback analytics event by POSTing JSON built from a PostObject, and returns true
 * when the server answers 201 or 202.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.models.PostObject;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackEventRequest extends ApiRequest<Boolean> {

    public PlaybackEventRequest(String url, PostObject postObject, Response.Listener<Boolean> callback, Response.ErrorListener errorListener) {
        super(Method.POST, url, buildEventJson(postObject), Boolean.class, callback, errorListener);
    }

    /**
     * The asset_id, state and time fields are copied as they are, and client_type is fixed to APP.
     * For example, a state equal to AUDIO_CHANGE's code adds language and gives five keys, while
     * any other state gives four. A JSONException is logged and leaves the body null.
     */
    private static String buildEventJson(PostObject postObject) {

        JSONObject eventJson = new JSONObject();
        String data = null;
        try {
            eventJson.put("asset_id", postObject.asset_id);
            eventJson.put("state", postObject.state);
            eventJson.put("time", postObject.time);
            eventJson.put("client_type", "APP");

            // Language is only sent for audio and subtitle changes
            if(AnalyticsEvent.AUDIO_CHANGE.getCode() == postObject.state || AnalyticsEvent.SUBTITLE_CHANGE.getCode() == postObject.state ) {
                eventJson.put("language", postObject.language);
            }
            data = eventJson.toString();
        } catch (JSONException e) {
            logging.core.AppLogger.error("Json Fail: " + e.getMessage());
        }
        return data;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // Status 200 counts as failure here; only 201 Created and 202 Accepted succeed, and the
        // error message includes the received code.
        return response.statusCode == 202 || response.statusCode == 201 ?
                Response.success(true, HttpHeaderParser.parseCacheHeaders(response))
                : Response.<Boolean>error(new VolleyError("response not accepted by server: false with status code: " + response.statusCode));
    }

    /**
     * Identity hook used by convert.
     */
    protected Boolean passThrough(Boolean result) {
        return result;
    }

    @Override
    protected Object convert(Object inData) {
        return passThrough((Boolean)inData);
    }
}
