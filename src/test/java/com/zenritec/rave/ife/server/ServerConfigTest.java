package com.zenritec.rave.ife.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    /** Writes rave.config with these elements and makes ServerConfig read it again. */
    public static void writeRaveConfig(String elements) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "rave.config");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("<RaveWirelessConfig>" + elements + "</RaveWirelessConfig>").getBytes(StandardCharsets.UTF_8));
        }
        Field config = ServerConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
    }

    @Test
    public void readsSettingsFromExternalStorage() throws Exception {
        writeRaveConfig("<ServerUrl>127.0.0.1:8080/api</ServerUrl>"
                + "<ServerFallbackUrl>127.0.0.1:8081/api</ServerFallbackUrl>"
                + "<PairingDomain>link.cabin.example:9443</PairingDomain>"
                + "<LogToFile>TRUE</LogToFile>");
        assertEquals("127.0.0.1:8080/api", ServerConfig.getServerUrl());
        assertEquals("127.0.0.1:8081/api", ServerConfig.getServerFallbackUrl());
        assertEquals("https://link.cabin.example:9443", ServerConfig.getDevicePairUrl());
        assertTrue(ServerConfig.isLogToFile());

        // an empty element keeps the default
        writeRaveConfig("<ServerUrl></ServerUrl>");
        assertEquals("content.example:80/api", ServerConfig.getServerUrl());
    }
}
