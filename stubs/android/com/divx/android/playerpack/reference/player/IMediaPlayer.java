package com.divx.android.playerpack.reference.player;

import android.view.Surface;

/**
 * Stand-in for the DivX player SDK's player interface, which is not served; only the members the
 * player activity calls. See MediaPlayer for what the stand-in does.
 */
public interface IMediaPlayer {

    void setSurface(Surface surface);

    void setEndpointConfig(String dpsEndpoint, String dpcEndpoint);

    void setDataSource(String ticket, String mimeType, String token, String language, String country);

    void prepareAsync();

    void start();

    void pause();

    boolean isPlaying();

    void seekTo(int positionMs);

    int getCurrentPosition();

    int getDuration();

    void release();

    String getVersion();

    int getAudioTrackCount();

    String getAudioTrackLanguage(int index);

    int getCurrentAudioTrack();

    void setCurrentAudioTrack(int index);

    int getSubtitleTrackCount();

    String getSubtitleTrackLanguage(int index);

    int getCurrentSubtitleTrack();

    void setCurrentSubtitleTrack(int index);
}
