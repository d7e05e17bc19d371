/*
 * Probes a URL with a GET that carries the configuration body and a versioned content type, and
 * reports true on status 200 or 304. Caching is off, and a FixedTimeoutRetryPolicy built with 2500
 * governs timeouts and retries.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenritec.rave.ife.request.retry.FixedTimeoutRetryPolicy;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.HeaderUtils;
import com.zenritec.rave.ife.utils.RequestBodies;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HeadRequest extends Request<Boolean> {

    private Response.Listener<Boolean> callback;

    public HeadRequest(String url, Response.Listener<Boolean> callback, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.callback = callback;
        this.setShouldCache(false);
        setRetryPolicy(new FixedTimeoutRetryPolicy(2500));
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {

        // A null response or any other status, such as 404 or 500, becomes a VolleyError for the
        // error listener rather than false for the callback.
        return response != null && (response.statusCode == 200 || response.statusCode == 304)
                    ? Response.success(true, HttpHeaderParser.parseCacheHeaders(response))
                    : Response.<Boolean>error(new VolleyError("Head request returns non 200 status"));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        if (callback != null) callback.onResponse(response);
    }


    @Override
    public Map<String, String> getHeaders() {
        return HeaderUtils.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // The app version is spliced into the media type; with appVersion 5 the type names version
        // v5 followed by hal+json in UTF-8.
        return String.format("application/vnd.ziirave-v%shal+json;charset=UTF-8", ServerConfig.appVersion);
    }

    @Override
    public byte[] getBody() {
        // The body stays null when no configuration body exists; an encoding failure is printed
        // and also leaves it null.
        byte[] body = null;

        try {
            if(RequestBodies.configurationBody() != null) {
                body = RequestBodies.configurationBody().getBytes("utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }
}
