package com.shared.core.util.text;

import android.text.TextUtils;

import java.util.Random;

/**
 * Text helpers.
 */
public class StringUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    /**
     * Zones of a comma separated list, trimmed; an empty array for null or "".
     */
    public static String[] splitZones(String zones) {
        return TextUtils.isEmpty(zones) ? new String[0] : zones.trim().split("\\s*,\\s*");
    }

    public static String randomString(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return text.toString();
    }

    /**
     * Three digits, as SockJS names its servers.
     */
    public static String randomServerId() {
        return String.format("%03d", RANDOM.nextInt(1000));
    }
}
