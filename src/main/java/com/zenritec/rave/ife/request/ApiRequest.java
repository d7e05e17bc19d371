/*
 * Sends a Volley request with an optional string body and turns the reply into an instance of the
 * given class through one shared Jackson mapper. parseNetworkResponse runs first: it decodes the
 * bytes with the charset named in the headers, falling back to UTF-8, and maps the text to the
 * type. Any failure becomes a ParseError for the error listener. deliverResponse then passes the
 * result through convert and processResponse, the hooks subclasses override, before the listener
 * sees it. The body content type depends on usesVersion and isPairingRequest.
 */
package com.zenritec.rave.ife.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.HeaderUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * JSON request to the content or pairing server: the body is read into T with Jackson, and the
 * result goes through convert() on the main thread before it reaches the listener. An empty body
 * gives null.
 */
public class ApiRequest<T> extends Request<T> {

    /**
     * A single mapper serves every request and its subclasses, and the static block configures it
     * before any request can use it.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // These settings make parsing lenient. Fields unknown to the class are ignored, an empty
        // string in place of an object reads as null, and a one-element array is unwrapped where a
        // single value is expected. An enum name the app does not know reads as null.
        OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        OBJECT_MAPPER.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        OBJECT_MAPPER.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        OBJECT_MAPPER.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);
        OBJECT_MAPPER.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    }

    private final Class<T> type;
    private final String body;
    private final Response.Listener<T> listener;
    /**
     * Defaults to true, so the versioned media type is sent unless a caller clears it.
     */
    private boolean usesVersion = true;
    /**
     * Pairing calls send plain JSON.
     */
    protected boolean isPairingRequest;
    protected boolean statusRequest;

    public ApiRequest(String url, Class<T> type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A GET with no body.
        this(Method.GET, url, null, type, listener, errorListener);
    }

    public ApiRequest(int method, String url, String body, Class<T> type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.type = type;
        this.listener = listener;
    }

    /**
     * Without the version the request goes out before the API version is known.
     */
    public void setUsesVersion(boolean usesVersion) {
        this.usesVersion = usesVersion;
    }

    protected Object convert(Object parsed) {
        // The cast fails with ClassCastException if a subclass supplies an object that is not a T.
        // A null result passes through as null.
        return processResponse(type.cast(parsed));
    }

    protected T processResponse(T parsed) {
        return parsed;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The body is trimmed first, so a body of only whitespace also gives null instead of a
            // Jackson error.
            T result = TextUtils.isEmpty(json.trim()) ? null : OBJECT_MAPPER.readValue(json, type);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // This catches every exception, including an unknown charset name, so a bad reply
            // always reaches the error listener and never the listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // The value from convert is cast back to T, so an override of convert must still return a
        // T or null.
        if (listener != null) listener.onResponse(type.cast(convert(response)));
    }

    @Override
    public Map<String, String> getHeaders() {
        return HeaderUtils.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // The versioned type is used only when usesVersion is true and this is not a pairing
        // request. For example, appVersion "3" gives
        // "application/vnd.ziirave-v3hal+json;charset=UTF-8".
        return usesVersion && !isPairingRequest
                ? String.format("application/vnd.ziirave-v%shal+json;charset=UTF-8", ServerConfig.appVersion)
                : "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body is returned as null, so no body is sent, as for the GET constructor.
            return body == null ? null : body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
