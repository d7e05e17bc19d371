/*
 * Asks the version check URL for the latest version as plain text and compares it with this app's
 * fixed version string. The request succeeds with true only when an update is available. An
 * up-to-date app, a null response or a bad status all arrive as VolleyErrors, so the error
 * listener also fires when nothing is wrong.
 */
package com.zenritec.rave.ife.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.support.version.util.compare.VersionComparator;
import com.zenritec.rave.ife.server.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class VersionCheckRequest extends Request<Boolean> {

    private Response.Listener<Boolean> callback;

    public VersionCheckRequest(Response.Listener<Boolean> callback, Response.ErrorListener errorListener) {
        super(Method.GET, ServerConfig.getVersionCheckUrl(), errorListener);
        this.callback = callback;
        this.setShouldCache(false);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {

        Response<Boolean> result = null;
        if (response == null || !(response.statusCode == 200 || response.statusCode == 304)) {
            // A 500 reply gives "Request returns 500 status"; a null response gives "Request
            // returns response is null status".
            result = Response.error(new VolleyError("Request returns " +
                    ((response != null) ? response.statusCode : "response is null") + " status"));
        } else {
            String parsed;
            try {
                // Decodes with the charset named by the headers; if that charset is unsupported,
                // the platform default is used instead.
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                parsed = new String(response.data);
            }

            // Succeeds only when the server reports a version newer than this app
            if (this.checkVersion(parsed)) {
                result = Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                result = Response.error(new VolleyError("Application is up to date"));
            }

        }

        return result;
    }

    private Boolean checkVersion(String serverVersion) {

        // Trimming removes whitespace such as a trailing newline from the body before the
        // comparison; empty or null input is passed on as it is.
        if (!TextUtils.isEmpty(serverVersion)) {
            serverVersion = serverVersion.trim();
        }

        // Compared as the installed version; it is a literal, not read from build metadata.
        String appVersion = "2.0.69";

        logging.core.AppLogger.debug("version check: server(" + serverVersion + ") vs app(" + appVersion + ")");

        return VersionComparator.isUpdateAvailable(appVersion, serverVersion);
    }

    @Override
    protected void deliverResponse(Boolean response) {
        if (callback != null) callback.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Declares a text/plain content type through the headers map; this GET sends no body.
        headers.put("Content-Type", "text/plain");
        return headers;
    }
}
