/*
 * Builds the JSON request bodies the app sends to its server, each as a compact string. Values
 * come from the app environment, network helpers and Android build fields. Any JSON or number
 * error is logged, and the method then returns the string "{}" in place of a body.
 */
package com.zenritec.rave.ife.utils;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import logging.core.AppLogger;
import com.zenritec.rave.ife.application.AppEnvironment;

public class RequestBodies {
    /**
     * Device and app details are gathered into one object. The log shows an indented copy
     * (toString(2)), while the caller gets the compact form. A JSONException from any put leaves
     * out as "{}".
     */
    public static String configurationBody () {
        final JSONObject object = new JSONObject();
        
        String out = "{}";
        try {
            object.put("language", AppEnvironment.getInstance().language.apiLanguage );
            object.put("device_ip", NetworkUtils.getIpAddress(AppEnvironment.getInstance().getContext()));
            object.put("device_uid", NetworkUtils.getMacAddress("wlan0"));
            
            object.put("device_manufacturer", Build.MANUFACTURER + " " + Build.MODEL);
            // device_type is 7 on a tablet and 8 on anything else.
            object.put("device_type", AppEnvironment.getInstance().isTablet() ? 7 : 8);
            object.put("os_name", "Android");
            object.put("os_version", Build.VERSION.RELEASE);
            object.put("app_code_version", "2.0.3");
            
            AppLogger.info("Configuration body: " + object.toString(2));
            out = object.toString();
        } catch (JSONException e) {
            AppLogger.warn(e, "Json Fail: " + e.getMessage());
        }
        return out;
    }
    
    public static String pairingBody (String pairingCode) {
        final JSONObject object = new JSONObject();
        
        String out = "{}";
        try {
            // The code is sent as a JSON number, so "00123" becomes 123. Input that isn't numeric,
            // such as "12a", throws NumberFormatException, which is caught, and the method returns
            // "{}".
            object.put("pairing_code", Integer.parseInt(pairingCode));
            
            AppLogger.info("Pairings body: " + object.toString(2));
            out = object.toString();
        } catch (JSONException | NumberFormatException e) {
            AppLogger.warn(e, "Json Fail: " + e.getMessage());
        }
        return out;
    }
}
