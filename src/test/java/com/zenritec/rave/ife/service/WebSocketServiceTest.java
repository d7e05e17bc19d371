package com.zenritec.rave.ife.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.pairing.PaStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServiceTest {
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private WebSocketService service;

    @Before
    public void listen() {
        PaStatus.getInstance().setServiceInterruptionTopic("/topic/serviceinterruption");
        IntentFilter filter = new IntentFilter(WebSocketService.ACTION_SERVICE_STATUS_CHANGED);
        filter.addAction(WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // not created: no socket, no request
        service = Robolectric.buildService(WebSocketService.class).get();
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        PaStatus.getInstance().reset();
    }

    /** A MESSAGE of the topic with this JSON body, as it comes over the socket. */
    private void receive(String topic, String json) {
        service.onTextMessage("a[\"MESSAGE\\ndestination:" + topic + "\\ncontent-type:application/json\\nsubscription:t-1"
                + "\\nmessage-id:1\\ncontent-length:" + json.length() + "\\n\\n" + json.replace("\"", "\\\"") + "\\u0000\"]");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStatusOtherThanReadyTurnsEntertainmentOff() {
        receive("/topic/serviceinterruption", "{\"status\":\"READY\"}");
        assertTrue(AppEnvironment.getInstance().entertainmentOn);
        receive("/topic/serviceinterruption", "{\"status\":\"NOT_READY\"}");
        assertFalse(AppEnvironment.getInstance().entertainmentOn);
        receive("/topic/serviceinterruption", "{\"status\":\"NOT_READY\"}");
        assertEquals(1, broadcasts.size());
        receive("/topic/serviceinterruption", "{\"status\":\"READY\"}");
        assertTrue(AppEnvironment.getInstance().entertainmentOn);
        // no status at all: not ready either
        receive("/topic/serviceinterruption", "{\"decompression\":false}");
        assertFalse(AppEnvironment.getInstance().entertainmentOn);
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void aDeactivationWhileOneIsPendingIsIgnored() {
        receive("/topic/deactivate", "{\"duration\":30}");
        assertTrue(AppEnvironment.getInstance().deactivationPending);
        assertEquals(30000, AppEnvironment.getInstance().timeout);
        receive("/topic/deactivate", "{\"duration\":5}");
        assertEquals(30000, AppEnvironment.getInstance().timeout);
        assertEquals(1, broadcasts.size());
        // once the banner is gone, the next one counts
        AppEnvironment.getInstance().deactivationPending = false;
        receive("/topic/deactivate", "{\"duration\":5}");
        assertEquals(5000, AppEnvironment.getInstance().timeout);
        assertEquals(2, broadcasts.size());
    }
}
