/*
 * Keeps playback time from the system uptime. While playing, the position is positionMs plus the
 * uptime elapsed since startedAt, capped at the duration. pause and seekTo fold the elapsed time
 * into positionMs and restart the count. The tick re-posts itself every 500 ms until the end.
 * release removes every pending post from the handler, so nothing queued before it is delivered
 * afterwards.
 */
package com.divx.android.playerpack.reference.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import java.util.Observable;

/**
 * Stand-in for the DivX player SDK's player, which is not served; plays nothing. It keeps a clock
 * over a fixed 90-minute title with audio tracks "eng", "fra" and subtitle tracks "eng", "fra",
 * and sends the engine's events to its observers as android.os.Message, on the main looper:
 * 2013 prepared (after prepareAsync), 2002 play, 2001 pause, 2007 position (arg1 ms, every
 * 500 ms while playing and after a seek), 2005/2006 audio/subtitle changed (arg1 index),
 * 2004 end of stream then 2003 stop at the end.
 */
public class MediaPlayer extends Observable implements IMediaPlayer {

    private static final int DURATION_MS = 90 * 60 * 1000;
    private static final int TICK_MS = 500;
    private static final String[] AUDIO_TRACKS = {"eng", "fra"};
    private static final String[] SUBTITLE_TRACKS = {"eng", "fra"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int position = getCurrentPosition();
            if (position >= DURATION_MS) {
                positionMs = DURATION_MS;
                playing = false;
                send(2004, 0);
                send(2003, 0);
            } else {
                send(2007, position);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };
    private int positionMs;
    private long startedAt;
    private boolean playing;
    private boolean prepared;
    private boolean released;
    private String ticket;
    private int audioTrack;
    private int subtitleTrack;

    public MediaPlayer(int startPositionMs, int audioTrack, int subtitleTrack) {
        this.positionMs = startPositionMs;
        this.audioTrack = audioTrack;
        this.subtitleTrack = subtitleTrack;
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setEndpointConfig(String dpsEndpoint, String dpcEndpoint) {
    }

    @Override
    public void setDataSource(String ticket, String mimeType, String token, String language, String country) {
        this.ticket = ticket;
    }

    @Override
    public void prepareAsync() {
        if (ticket == null || released) {
            throw new IllegalStateException("no data source");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepared = true;
                send(2013, 0);
            }
        });
    }

    @Override
    public void start() {
        if (!prepared || playing || released) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        send(2002, 0);
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        positionMs = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(tick);
        send(2001, 0);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekTo(int positionMs) {
        this.positionMs = Math.max(0, Math.min(positionMs, DURATION_MS));
        startedAt = SystemClock.uptimeMillis();
        send(2007, this.positionMs);
    }

    @Override
    public int getCurrentPosition() {
        if (!playing) {
            return positionMs;
        }
        return (int) Math.min(DURATION_MS, positionMs + SystemClock.uptimeMillis() - startedAt);
    }

    @Override
    public int getDuration() {
        return prepared ? DURATION_MS : 0;
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        prepared = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public String getVersion() {
        return "stand-in 1.0";
    }

    @Override
    public int getAudioTrackCount() {
        return AUDIO_TRACKS.length;
    }

    @Override
    public String getAudioTrackLanguage(int index) {
        return AUDIO_TRACKS[index];
    }

    @Override
    public int getCurrentAudioTrack() {
        return audioTrack;
    }

    @Override
    public void setCurrentAudioTrack(int index) {
        audioTrack = index;
        send(2005, index);
    }

    @Override
    public int getSubtitleTrackCount() {
        return SUBTITLE_TRACKS.length;
    }

    @Override
    public String getSubtitleTrackLanguage(int index) {
        return SUBTITLE_TRACKS[index];
    }

    @Override
    public int getCurrentSubtitleTrack() {
        return subtitleTrack;
    }

    @Override
    public void setCurrentSubtitleTrack(int index) {
        subtitleTrack = index;
        send(2006, index);
    }

    /** Posts the event to the main looper, so it never reaches the observer inside a call. */
    private void send(final int what, final int arg1) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = what;
                message.arg1 = arg1;
                setChanged();
                notifyObservers(message);
            }
        });
    }
}
