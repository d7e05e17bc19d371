/*
 * Gives Volley a constant timeout and no retries: retry rethrows the error at once, so the first
 * timeout or failure goes straight to the error listener.
 */
package com.zenritec.rave.ife.request.retry;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Uses a constant timeout and no retry count
 */
public class FixedTimeoutRetryPolicy implements RetryPolicy {

    private final int timeoutMs;

    public FixedTimeoutRetryPolicy(final int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public int getCurrentTimeout() {
        return timeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return 0;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        throw error;
    }

}
