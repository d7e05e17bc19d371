/*
 * Mutable per-video record of position, duration, chosen audio and subtitle tracks, the current
 * and previous analytics state, and which of three sources paused playback; two queries derive
 * paused and prepared from the current state.
 */
package com.zenritec.rave.ife.models;

import com.zenritec.rave.ife.enums.AnalyticsEvent;

/**
 * Holds the playback state of the video player
 */
public class VideoPlaybackState {

    public String id;

    public int position = 0;
    public int duration = 0;
    public int selectedAudioTrack = 0;
    public int selectedAudioTrackIndex = 0;
    /**
     * Starts at -1, while the other selection fields start at 0.
     */
    public int selectedSubtitleTrack = -1;
    public int selectedSubtitleTrackIndex = 0;

    public AnalyticsEvent currentState = AnalyticsEvent.UNDEFINED;
    public AnalyticsEvent lastState = AnalyticsEvent.UNDEFINED;

    public boolean pausedByUser;
    public boolean pausedByPa;
    public boolean pausedByDecompression;

    public VideoPlaybackState(String id) {
        this.id = id;
    }

    public boolean isPaused() {
        return currentState == AnalyticsEvent.PAUSED;
    }

    public boolean isPrepared() {
        // Prepared means any state except PREPARING, UNDEFINED or STOPPED, so a newly constructed
        // record, which is UNDEFINED, is not prepared.
        return (currentState != AnalyticsEvent.PREPARING)
                && (currentState != AnalyticsEvent.UNDEFINED)
                && (currentState != AnalyticsEvent.STOPPED);
    }

}
