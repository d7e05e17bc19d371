package com.zenritec.rave.ife.models;

import logging.core.AppLogger;

import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds current player state, keeps track of currently playing track
 * and gives information about state of player and media which is playing.
 */
public class AudioPlaybackState {

    /**
     * Current media being played.
     */
    public Media media;

    /**
     * Current position in track
     */
    private long mPosition;

    /**
     * Current duration of track
     */
    private long mDuration;

    /**
     * Current position in the tracks
     */
    public int currentTrack;
    /**
     * Number of assets in the current media. Only setNewMedia sets it and reset() leaves it alone,
     * so it keeps the last media's count.
     */
    private int mTracksCount;

    /**
     * Is playback on repeat. Plays all the tracks again from the start.
     */
    public boolean repeatList;

    /**
     * Repeats currently playing track.
     */
    public boolean repeatTrack;

    /**
     * Plays the tracks in shuffled order.
     */
    private boolean mShuffle;

    /**
     * Play order while shuffling. mShufflePosition is a position in this list, not a track index.
     */
    private ArrayList<Integer> mShuffledTracks;
    private int mShufflePosition;
    /**
     * Current state of the player.
     */
    public AnalyticsEvent currentState;

    /**
     * Is user currently seeking the track
     */
    public boolean isSeeking;

    /**
     * Creates a reset playing state.
     */
    public AudioPlaybackState() {
        // reset() leaves mTracksCount and mShuffle untouched, so the count is set here first.
        mTracksCount = 0;
        reset();
    }

    /**
     * Creates the new list of shuffled tracks in the media.
     */
    private void createShuffledTracks() {
        // The current track goes first so shuffled play continues from it, and every other index
        // follows once in random order. Example: 4 tracks with current 2 gives [2, then 0, 1, 3
        // shuffled]. With no current track (-1), -1 heads the list and setCurrentTrack ignores it.
        mShuffledTracks = new ArrayList<>();
        for (int i = 0; i < mTracksCount; i++) {
            if (i != currentTrack) {
                mShuffledTracks.add(i);
            }
        }
        Collections.shuffle(mShuffledTracks);
        mShuffledTracks.add(0, currentTrack);
        mShufflePosition = 0;
    }

    /**
     * Post single stop message for the currently playing track.
     */
    private void postStoppedForCurrentTrack() {
        // Reports a stop only while playing with a valid track. Callers run this before moving the
        // index, so the stop belongs to the outgoing track.
        AudioPlaybackState audio = AppEnvironment.getInstance().getAudioPlaybackState();
        if (audio != null) {
            MediaAsset track = audio.getCurrentTrack();
            if (audio.isPlaying()
                    && track != null) {
                AnalyticsTracker.reportPlayerState(AnalyticsEvent.STOPPED, track.assetId, (int) audio.getPosition());
            }
        }
    }

    /**
     * Set currentTrack in APS and reset all time data for the track.
     * @param newTrack New track to be played
     */
    private void setCurrentTrack(int newTrack) {
        AppLogger.debug("Setting current track in APS to " + newTrack);
        AppLogger.debug("mTracksCount = " + mTracksCount);
        // Out-of-range indexes are ignored and leave the current track and times unchanged.
        if (newTrack >= 0 && newTrack < mTracksCount) {
            currentTrack = newTrack;
            // Reset all data for new track.
            mPosition = mDuration = 0;
        }
    }

    /**
     * Return currently playing track.
     */
    public MediaAsset getCurrentTrack() {
        // Bounds are checked against the assets array itself, so a stale index gives null rather
        // than an exception.
        if (media != null
                && media.assets != null
                && currentTrack >= 0
                && currentTrack < media.assets.length) {
            return media.assets[currentTrack];
        }
        return null;
    }

    /**
     * Return duration of currently playing track.
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Return current position within currently playing track.
     */
    public long getPosition() {
        return mPosition;
    }

    /**
     * Get shuffle state.
     */
    public boolean getShuffle() {
        return mShuffle;
    }

    /**
     * Does current list of assets have next track.
     */
    public boolean hasNextTrack() {
        if (media != null && media.assets != null) {
            // With repeatList this is true whenever media has assets, so next and previous wrap
            // around.
            return repeatList
                    || (mShuffle && mShufflePosition + 1 < mShuffledTracks.size())
                    || (!mShuffle && (currentTrack + 1) < mTracksCount);
        } else {
            return false;
        }
    }

    /**
     * Does current list of assets have previous track.
     */
    public boolean hasPrevTrack() {
        if (media != null && media.assets != null) {
            return repeatList
                    || (mShuffle && mShufflePosition > 0)
                    || (!mShuffle && (currentTrack > 0));
        } else {
            return false;
        }
    }

    /**
     * Is current position within playable assets in last.
     */
    public boolean isLastTrack() {
        // While shuffling this compares with the last slot of the shuffled order, otherwise with
        // the last index.
        return mShuffle ? (mShufflePosition == mShuffledTracks.size() - 1) : (currentTrack == mTracksCount - 1);
    }

    /**
     * Is paused state set.
     */
    public boolean isPaused() {
        return currentState == AnalyticsEvent.PAUSED;
    }

    /**
     * Is currently playing.
     */
    public boolean isPlaying() {
        return currentState == AnalyticsEvent.PLAYING;
    }

    /**
     * Is player prepared.
     */
    public boolean isPrepared() {
        return currentState != AnalyticsEvent.UNDEFINED
                && currentState != AnalyticsEvent.PREPARING;
    }

    /**
     * Reset playback state.
     */
    public void reset() {
        // Shuffle and repeat settings survive a reset. Only media, position and state are cleared.
        currentTrack = -1;
        mShufflePosition = -1;
        media = null;
        currentState = AnalyticsEvent.UNDEFINED;
        mPosition = mDuration = 0;
        isSeeking = false;
        mShuffledTracks = new ArrayList<>();
    }

    /**
     * Set new media with current track.
     * @param newMedia New future media to be playing.
     * @param newTrack New future index within that media.
     */
    public void setNewMedia(Media newMedia, int newTrack) {
        media = newMedia;
        // Null media or null assets keep the previous track count.
        if (media != null && media.assets != null) {
            mTracksCount = media.assets.length;
        }
        setCurrentTrack(newTrack);
        // Rebuilds the shuffled order for the new media and track when shuffle is on.
        setShuffle(mShuffle);
    }

    /**
     * Update currently playing track if possible.
     */
    public boolean setNextTrack() {
        boolean hasNext = hasNextTrack();
        if (hasNext) {
            postStoppedForCurrentTrack();
            if (mShuffle) {
                // Wrap for repeat: -1 becomes 0 after the increment, restarting the shuffled list.
                if (repeatList && mShufflePosition == (mShuffledTracks.size() - 1)) {
                    mShufflePosition = -1;
                }
                mShufflePosition++;
                setCurrentTrack(mShuffledTracks.get(mShufflePosition));
            } else {
                // Wrap for repeat: from the last index, -1 then the pre-increment gives 0.
                if (currentTrack == mTracksCount - 1) {
                    currentTrack = -1;
                }
                setCurrentTrack(++currentTrack);
            }
        }
        return hasNext;
    }

    /**
     * Update currently playing track if possible to previous.
     */
    public boolean setPrevTrack() {
        boolean hasPrev = hasPrevTrack();
        if (hasPrev) {
            postStoppedForCurrentTrack();
            if (mShuffle) {
                if (repeatList && mShufflePosition == 0) {
                    // Wrap for repeat: size followed by the decrement gives the last shuffled
                    // slot.
                    mShufflePosition = mShuffledTracks.size();
                }
                mShufflePosition--;
                setCurrentTrack(mShuffledTracks.get(mShufflePosition));
            } else {
                if (currentTrack == 0) {
                    // From 0 this yields mTracksCount - 1. For example, with 5 tracks the previous
                    // of 0 is 4.
                    currentTrack = mTracksCount;
                }
                setCurrentTrack(--currentTrack);
            }
        }
        return hasPrev;
    }

    /**
     * Update shuffle state.
     * @param shuffled New state.
     */
    public void setShuffle(boolean shuffled) {
        mShuffle = shuffled;
        if (mShuffle) {
            createShuffledTracks();
        }
    }

    /**
     * Update duration and position for playing track if the asset id matches it.
     * @param assetId Id of the asset the progress belongs to.
     * @param position New position.
     * @param duration New duration.
     */
    public void updateProgress(String assetId, int position, int duration) {
        MediaAsset asset = getCurrentTrack();
        // Progress for any other asset is dropped, so late updates from a previous track cannot
        // overwrite the times. The current asset's id must be non-null.
        if (asset != null && asset.assetId.equals(assetId)) {
            mPosition = position;
            mDuration = duration;
        }
    }
}
