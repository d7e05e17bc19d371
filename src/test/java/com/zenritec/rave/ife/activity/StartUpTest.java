package com.zenritec.rave.ife.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.host.AppHost;

import cabin.server.CabinServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {
    private static CabinServer server;
    private AppHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CabinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void configure() throws Exception {
        AppHost.writeRaveConfig("<ServerUrl>" + server.host() + "</ServerUrl>");
        host = new AppHost();
    }

    @Test
    public void termsOnFirstRunThenStraightToTheMainScreen() throws Exception {
        assertTrue(host.launch() instanceof TermsActivity);
        host.current.findViewById(R.id.rw_terms_agree_button).performClick();
        host.runUntil(10000, () -> host.current instanceof MainActivity);

        AppHost again = new AppHost();
        again.launch();
        again.runUntil(10000, () -> again.current instanceof MainActivity);
    }
}
