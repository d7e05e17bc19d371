package com.zenritec.rave.ife.application;

import android.app.Application;

/**
 * The app's Application: sets up the app's environment before any activity starts.
 */
public class RaveApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DefaultBrandingConfig.initialize(this);
    }
}
