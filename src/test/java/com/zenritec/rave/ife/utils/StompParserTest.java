package com.zenritec.rave.ife.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenritec.rave.ife.enums.ConfigStatus;
import com.zenritec.rave.ife.models.StompMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StompParserTest {

    @Test
    public void parsesSockJsMessageFrameWithJsonBody() {
        // as it comes over the socket: a SockJS array holding one JSON-escaped STOMP frame
        String frame = "a[\"MESSAGE\\ndestination:/topic/pa\\ncontent-type:application/json"
                + "\\nsubscription:abc-1\\nmessage-id:7\\ncontent-length:47\\n\\n"
                + "{\\\"status\\\":\\\"READY\\\",\\\"pa_interrupt\\\":true,\\\"pa_zones\\\":\\\"-1\\\"}\\u0000\"]";
        StompMessage message = StompParser.parse(frame);
        assertEquals("MESSAGE", message.command);
        assertEquals("/topic/pa", message.destination);
        assertEquals("abc-1", message.subscription);
        assertEquals(47, message.contentLength);
        assertEquals(ConfigStatus.READY, message.body.status);
        assertTrue(message.body.pa_interrupt);
        assertEquals("-1", message.body.pa_zones);
    }
}
