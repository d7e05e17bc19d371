package com.divx.android.playerpack.reference.player.common;

import android.content.res.Resources;

/**
 * Stand-in for the DivX player SDK's error texts, which are not served: plain English texts
 * naming the id, no resources are read.
 */
public class CommonErrors {

    public static String getExceptionStringForId(Resources resources, String id) {
        return "Player error: " + id;
    }

    public static String getDPSErrorStringForId(Resources resources, int id) {
        return "Playback error " + id;
    }

    public static String getDPCErrorStringForId(Resources resources, int id) {
        return "Player engine error " + id;
    }
}
