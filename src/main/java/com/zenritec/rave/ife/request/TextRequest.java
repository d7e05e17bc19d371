/*
 * Fetches a URL as text, always decoding the body as UTF-8, and caches the result according to the
 * response's cache headers.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;

public class TextRequest extends StringRequest {
    public TextRequest(final String url, Response.Listener<String> listener, final Response.ErrorListener onErrorListener) {
        super(url, listener, onErrorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(final NetworkResponse response) {
        // StringRequest's own parsing takes the charset from the Content-Type header; fixing UTF-8
        // here makes decoding independent of what the server declares.
        String parsed = new String(response.data, Charset.forName("UTF-8"));
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
