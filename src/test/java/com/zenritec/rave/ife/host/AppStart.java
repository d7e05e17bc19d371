package com.zenritec.rave.ife.host;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.TermsActivity;

import cabin.server.CabinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the replacement cabin server, rave.config pointing at it, and the app
 * launched under Robolectric from its LAUNCHER activity up to the main screen. Where the terms
 * show, it agrees as a passenger would, and on the main screen it opens the side menu. Screens go to target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CabinServer server = CabinServer.start();
        try {
            AppHost.writeRaveConfig("<ServerUrl>" + server.host() + "</ServerUrl>");
            AppHost host = new AppHost();
            if (host.launch() instanceof TermsActivity) {
                host.current.findViewById(R.id.rw_terms_agree_button).performClick();
            }
            host.runUntil(15000, () -> host.current instanceof MainActivity);
            // and opens the side menu with the menu button
            host.tap(host.current.findViewById(R.id.rw_action_bar_menu_button_fl));
        } finally {
            server.stop();
        }
    }
}
