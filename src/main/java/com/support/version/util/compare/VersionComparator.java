package com.support.version.util.compare;

/**
 * Compares dotted version numbers part by part, as numbers: "2.10" is newer than "2.9".
 */
public class VersionComparator {

    /**
     * Below zero when v1 is older than v2, zero when equal, above zero when newer. Null is older
     * than any version; missing parts count as 0.
     */
    public static int compare(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        String[] parts1 = v1.trim().split("\\.");
        String[] parts2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int difference = Integer.compare(part(parts1, i), part(parts2, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    public static boolean isUpdateAvailable(String appVersion, String serverVersion) {
        return serverVersion != null && compare(serverVersion, appVersion) > 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
