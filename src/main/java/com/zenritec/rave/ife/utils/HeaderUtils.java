package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.server.ServerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Consist of utility for Json and plain text request HTTP headers.
 */
public class HeaderUtils {

    /**
     * Headers for JSON requests, with the pairing token when one is set.
     */
    public static Map<String, String> getJsonHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // A null or empty pairing token means no Authorization header is sent. Each call returns a
        // new mutable map.
        if ( TextUtils.isEmpty( PairingManager.getInstance().getToken()) ) {
            if ( headers.containsKey("Authorization") )
                headers.remove("Authorization");
        }
        else {
            headers.put("Authorization", PairingManager.getInstance().getToken());
        }
        return headers;
    }

    /**
     * Same as getJsonHeaders, but the Content-Type is "plain/text".
     */
    public static Map<String, String> getPlainTextHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "plain/text");
        if ( TextUtils.isEmpty( PairingManager.getInstance().getToken()) ) {
            if ( headers.containsKey("Authorization") )
                headers.remove("Authorization");
        }
        else {
            headers.put("Authorization", PairingManager.getInstance().getToken());
        }
        return headers;
    }

    /**
     * Headers for API requests, with the auth token when one is set.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Content-Type and Accept share one versioned vendor type. With appVersion "2" it reads
        // application/vnd.ziirave-v2hal+json;charset=UTF-8. A null appVersion inserts "null".
        headers.put("Content-Type", String.format("application/vnd.ziirave-v%shal+json;charset=UTF-8", ServerConfig.appVersion));
        headers.put("Accept", String.format("application/vnd.ziirave-v%shal+json;charset=UTF-8", ServerConfig.appVersion));
        // Uses the AppEnvironment opaque user id under X-Authorization, not the pairing token.
        if ( TextUtils.isEmpty( AppEnvironment.getInstance().getOpaqueUserId()) ) {
            if ( headers.containsKey("X-Authorization") )
                headers.remove("X-Authorization");
        }
        else {
            headers.put("X-Authorization", AppEnvironment.getInstance().getOpaqueUserId());
        }
        return headers;
    }
}
