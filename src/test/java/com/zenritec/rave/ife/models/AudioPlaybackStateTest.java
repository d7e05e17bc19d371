/*
 * Checks, under Robolectric, how AudioPlaybackState steps through an album's tracks. Stepping
 * stops at the first and last track unless repeatList is set, when it wraps around. With shuffle
 * on, each track plays once, in an order that begins with the current track.
 */
package com.zenritec.rave.ife.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackStateTest {

    /**
     * Builds a Media whose assets have ids "a0" to "a(tracks-1)" and makes the track at index
     * current the current one.
     */
    private static AudioPlaybackState album(int tracks, int current) {
        Media media = new Media();
        media.assets = new MediaAsset[tracks];
        for (int i = 0; i < tracks; i++) {
            media.assets[i] = new MediaAsset();
            media.assets[i].assetId = "a" + i;
        }
        AudioPlaybackState state = new AudioPlaybackState();
        state.setNewMedia(media, current);
        return state;
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessTheListRepeats() {
        AudioPlaybackState state = album(3, 0);
        assertFalse(state.hasPrevTrack());
        assertTrue(state.setNextTrack());
        assertTrue(state.setNextTrack());
        assertEquals("a2", state.getCurrentTrack().assetId);
        // At the last of three tracks, a further step fails and currentTrack stays at 2.
        assertFalse(state.setNextTrack());
        assertEquals(2, state.currentTrack);

        state.repeatList = true;
        // With repeat on, next wraps from 2 to 0 and previous wraps from 0 back to 2.
        assertTrue(state.setNextTrack());
        assertEquals(0, state.currentTrack);
        assertTrue(state.setPrevTrack());
        assertEquals(2, state.currentTrack);
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        AudioPlaybackState state = album(5, 2);
        state.setShuffle(true);
        List<Integer> order = new ArrayList<Integer>();
        order.add(state.currentTrack);
        // Collects the shuffled order until setNextTrack fails at its end.
        while (state.setNextTrack()) {
            order.add(state.currentTrack);
        }
        assertEquals(Integer.valueOf(2), order.get(0));
        assertEquals(5, new HashSet<Integer>(order).size());
        assertEquals(5, order.size());
        assertTrue(state.setPrevTrack());
        // The current track is order[4], so previous gives order[3].
        assertEquals(order.get(3), Integer.valueOf(state.currentTrack));

        // with the list repeated, the shuffled order starts again
        state.repeatList = true;
        // From order[3], the first step reaches order[4] and the second wraps to order[0].
        state.setNextTrack();
        assertTrue(state.setNextTrack());
        assertEquals(order.get(0), Integer.valueOf(state.currentTrack));
    }
}
