/*
 * Checks TimedHeadRequest's probe settings: its HTTP method, its caching, the timeout and retries
 * of its retry policy, and which statuses parse as success.
 */
package com.zenritec.rave.ife.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.TimeoutError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TimedHeadRequestTest {

    @Test
    public void aPageIsThereOnlyWhenItsHeadAnswers200Or304Within2500MsAtTheFirstTry() throws Exception {
        TimedHeadRequest check = new TimedHeadRequest("http://host/pages/map.html", null, null);
        for (int status : new int[] {200, 304, 203, 204}) {
            NetworkResponse response = new NetworkResponse(status, new byte[0], Collections.<String, String>emptyMap(), false);
            // 203 and 204 fail although they are 2xx, while 304 passes although it is not.
            assertEquals(String.valueOf(status), status == 200 || status == 304, check.parseNetworkResponse(response).isSuccess());
        }
        assertEquals(Request.Method.HEAD, check.getMethod());
        assertFalse(check.shouldCache());
        // In Volley, getCurrentTimeout is the timeout of the attempt about to be made, here the
        // first one.
        assertEquals(2500, check.getRetryPolicy().getCurrentTimeout());
        try {
            // Volley's retry rethrows the error once no attempt is left, so catching it on the
            // first call means there are no retries.
            check.getRetryPolicy().retry(new TimeoutError());
            fail("retried");
        } catch (TimeoutError expected) {
            // no second try
        }
    }
}
