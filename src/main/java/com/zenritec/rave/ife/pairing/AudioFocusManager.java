/*
 * Wraps AudioManager focus handling: requestFocus asks for full, lasting focus on the music stream
 * with this object as the callback, and abandonFocus releases it through the same object. The
 * system then calls onAudioFocusChange, which turns each of four focus constants into one listener
 * method and ignores any other value. Request focus before playing and abandon it when done,
 * because the system matches the request by this callback object.
 */
package com.zenritec.rave.ife.pairing;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the music stream and passes focus changes on to a
 * listener.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;
    /**
     * Must not be null, because onAudioFocusChange calls it without a check.
     */
    private AudioFocusListener listener;

    public AudioFocusManager(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Returns true only when the focus is granted.
     */
    public boolean requestFocus() {
        // AUDIOFOCUS_REQUEST_FAILED gives false, so the caller should not start playback then.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        // Passes this same callback, which is how the system finds the request to drop.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGain();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onFocusLoss();
                break;
            // Transient loss means focus is expected back later with an AUDIOFOCUS_GAIN.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLossTransient();
                break;
            // Another app plays briefly, and lowering the volume is allowed instead of pausing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLossTransientCanDuck();
                break;
            // Any other value reaches no listener method.
            default:
                break;
        }
    }

    public interface AudioFocusListener {
        void onFocusGain();
        void onFocusLoss();
        void onFocusLossTransient();
        void onFocusLossTransientCanDuck();
    }
}
