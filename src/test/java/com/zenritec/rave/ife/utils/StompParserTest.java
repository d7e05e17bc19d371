package com.zenritec.rave.ife.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
                + "\\nsubscription:abc-1\\nmessage-id:7\\ncontent-length:54\\n\\n"
                + "{\\\"status\\\":\\\"READY\\\",\\\"pa_interrupt\\\":true,\\\"pa_zones\\\":\\\"-1\\\"}\\u0000\"]";
        StompMessage message = StompParser.parse(frame);
        assertEquals("MESSAGE", message.command);
        assertEquals("/topic/pa", message.destination);
        assertEquals("abc-1", message.subscription);
        assertEquals(54, message.contentLength);
        assertEquals(ConfigStatus.READY, message.body.status);
        assertTrue(message.body.pa_interrupt);
        assertEquals("-1", message.body.pa_zones);
    }

    @Test
    public void parsesConnectedFrameWithoutBody() {
        StompMessage message = StompParser.parse("a[\"CONNECTED\\nversion:1.2\\nheart-beat:0,0\\n\\n\\u0000\"]");
        assertEquals("CONNECTED", message.command);
        assertEquals("1.2", message.version);
        assertEquals("0,0", message.heartBeat);
        assertNull(message.body);
    }

    @Test
    public void anEmptyHeaderValueIsEmpty() {
        StompMessage message = StompParser.parse("a[\"ERROR\\nmessage:\\ncontent-type:application/json\\n\\n\\u0000\"]");
        assertEquals("ERROR", message.command);
        assertEquals("", message.message);
        assertEquals("application/json", message.contentType);
    }
}
