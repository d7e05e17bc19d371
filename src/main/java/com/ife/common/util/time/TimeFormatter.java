package com.ife.common.util.time;

import java.util.concurrent.TimeUnit;

/**
 * Times as the player and the flight information show them.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(long ms) {
        long seconds = ms / 1000;
        return seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Minutes as "h:mm".
     */
    public static String formatTime(int minutes) {
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    public static long toMinutes(long ms) {
        return TimeUnit.MILLISECONDS.toMinutes(ms);
    }
}
