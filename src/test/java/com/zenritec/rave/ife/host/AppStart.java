package com.zenritec.rave.ife.host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the replacement cabin server, rave.config pointing at it, and the app
 * launched under Robolectric from its LAUNCHER activity up to the main screen. Where the terms
 * show, it agrees as a passenger would, and on the main screen it opens the side menu
 * and picks a page in it, then the home page again. Screens go to target/screens, as a phone 360 dp
 * wide shows them. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        host.server.startPairing();
        AppHost.pointAt(host.server);
        host.launchToMain(15000);
        // opens the side menu with the menu button, picks the flight map, then the home page again
        host.openPage("Flight map");
        host.openPage("Home");
    }
}
