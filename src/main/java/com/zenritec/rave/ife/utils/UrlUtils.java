/*
 * Turns a server-provided path or URL into an absolute URL. https URLs pass through, relative
 * paths get the API host, and nested http prefixes collapse to the last one.
 */
package com.zenritec.rave.ife.utils;

import com.zenritec.rave.ife.server.ServerConfig;

public class UrlUtils {
    public static String normalizeUrl (String url) {
        String out;
        if (url.startsWith("https://")) {
            out = url;
        } else if (!url.contains("http://")){
            out =  prependHost(url);
        } else{
            // keep only the part after the last "http://"
            String [] parts = url.split("http://");
            switch (parts.length){
                case 1:
                    out =  "http://" + url;
                    break;
                default:
                    out =  "http://" + parts[parts.length -1];
                    break;
            }
        }
        return out;
    }

    /**
     * Adds a slash only when the path lacks one, so "/x" and "x" give the same URL.
     */
    private static String prependHost(String url) {
        return "http://" + ServerConfig.apiHost +
                (url.startsWith("/") ? "" : "/") +
                url;
    }

}
