/*
 * Sends a bodiless HEAD request, logs how long it took, and reports true on 200 or 304, with
 * caching off and a FixedTimeoutRetryPolicy built with 2500.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenritec.rave.ife.request.retry.FixedTimeoutRetryPolicy;

import java.util.concurrent.TimeUnit;

public class TimedHeadRequest extends Request<Boolean> {

    private Response.Listener<Boolean> callback;
    private long startNanos;

    public TimedHeadRequest(String url, Response.Listener<Boolean> callback, Response.ErrorListener errorListener) {
        super(Method.HEAD, url, errorListener);
        this.callback = callback;
        // The clock starts at construction, not at dispatch, so the logged time also covers
        // queueing and any retries.
        this.startNanos = System.nanoTime();
        this.setShouldCache(false);
        setRetryPolicy(new FixedTimeoutRetryPolicy(2500));
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {

        // Nanoseconds are truncated to whole milliseconds; for example, 3,999,999 ns logs 3.
        logging.core.AppLogger.debug("Head request completed in: " + String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS)) + " milliseconds");

        // Anything else, including a null response, becomes a VolleyError.
        return response != null && (response.statusCode == 200 || response.statusCode == 304)
                    ? Response.success(true, HttpHeaderParser.parseCacheHeaders(response))
                    : Response.<Boolean>error(new VolleyError("Head request returns non 200 status"));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        if (callback != null) callback.onResponse(response);
    }

}
