package com.zenritec.rave.ife.enums;

/**
 * Player states reported to the server; getCode is the number the server receives.
 */
public enum AnalyticsEvent {
    UNDEFINED(0),
    PREPARING(1),
    PREPARED(2),
    STARTED(3),
    PLAYING(4),
    PAUSED(5),
    RESUMED(6),
    BUFFERING(7),
    STOPPED(8),
    COMPLETE(9),
    AUDIO_CHANGE(10),
    SUBTITLE_CHANGE(11);

    private int code;

    AnalyticsEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
