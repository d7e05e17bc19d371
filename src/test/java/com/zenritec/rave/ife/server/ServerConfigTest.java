/*
 * Checks that ServerConfig reads its settings from the XML text that AppHost.writeRaveConfig
 * stores, and that an empty element falls back to a built-in value.
 */
package com.zenritec.rave.ife.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenritec.rave.ife.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void readsSettingsFromExternalStorage() throws Exception {
        AppHost.writeRaveConfig("<ServerUrl>127.0.0.1:8080/api</ServerUrl>"
                + "<ServerFallbackUrl>127.0.0.1:8081/api</ServerFallbackUrl>"
                + "<PairingDomain>link.cabin.example:9443</PairingDomain>"
                + "<LogToFile>TRUE</LogToFile>");
        assertEquals("127.0.0.1:8080/api", ServerConfig.getServerUrl());
        assertEquals("127.0.0.1:8081/api", ServerConfig.getServerFallbackUrl());
        // PairingDomain comes back as an https URL, with the scheme added in front of host and
        // port.
        assertEquals("https://link.cabin.example:9443", ServerConfig.getDevicePairUrl());
        // TRUE in upper case still turns file logging on.
        assertTrue(ServerConfig.isLogToFile());

        // an empty element keeps the default
        AppHost.writeRaveConfig("<ServerUrl></ServerUrl>");
        // An empty ServerUrl yields the built-in default host, not an empty string.
        assertEquals("content.example:80/api", ServerConfig.getServerUrl());
    }
}
