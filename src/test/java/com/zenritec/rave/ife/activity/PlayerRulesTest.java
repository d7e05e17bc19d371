/*
 * Checks three playback rules under Robolectric: which saved position a player resumes from, how a
 * Media picks its movie and trailer assets, and how episode titles are formatted. The player
 * helper builds a DivXPlayerActivity from intent extras and takes it only through create, so the
 * tests read state fixed while the activity is created. The position test writes into the app-wide
 * AppEnvironment before any player is built.
 */
package com.zenritec.rave.ife.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.utils.MediaTokenLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    /**
     * Only create is run, with no start or resume, so getPlaybackState reflects what the activity
     * decided from its intent extras during creation.
     */
    private static BasePlayerActivity player(String movieId, boolean trailer, boolean episode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DivXPlayerActivity.class)
                .putExtra("KEY_INTENT_MOVIE_ID", movieId).putExtra("KEY_INTENT_IS_TRAILER", trailer)
                .putExtra("KEY_INTENT_IS_EPISODE", episode);
        return Robolectric.buildActivity(DivXPlayerActivity.class, intent).create().get();
    }

    @Test
    public void aMovieStartsWhereItWasButATrailerOrAnEpisodeAtTheStart() {
        // The saved position is kept per movie id in the shared AppEnvironment and must be written
        // before the players are built. A plain movie reads back 5000, while either the trailer
        // flag or the episode flag gives 0.
        AppEnvironment.getInstance().getVideoPlaybackState("m-1").position = 5000;
        assertEquals(5000, player("m-1", false, false).getPlaybackState().position);
        assertEquals(0, player("m-1", true, false).getPlaybackState().position);
        assertEquals(0, player("m-1", false, true).getPlaybackState().position);
    }

    private static MediaAsset asset(String id, String encode, boolean trailer) {
        MediaAsset asset = new MediaAsset();
        asset.assetId = id;
        asset.encode = encode;
        asset.trailer = trailer;
        return asset;
    }

    @Test
    public void theMovieIsTheFirstVideoThatIsNoTrailerTitledAsTheMedia() {
        Media media = new Media();
        media.title = "Harbour Lights";
        // The order matters: the trailer and the pdf come before "m", so "m" is only chosen if
        // both are passed over and the capitalised "DIVX" is accepted. The second array shows that
        // an mkv non-trailer gives no movie at all.
        media.assets = new MediaAsset[] {asset("t", "divx", true), asset("p", "pdf", false), asset("m", "DIVX", false)};
        assertEquals("m", media.getMovieAsset().assetId);
        // The movie asset is expected to carry the media's title, although the asset itself was
        // never given one here.
        assertEquals("Harbour Lights", media.getMovieAsset().title);
        assertEquals("t", media.getTrailerAsset().assetId);
        media.assets = new MediaAsset[] {asset("t", "mp4", true), asset("x", "mkv", false)};
        assertNull(media.getMovieAsset());
    }

    @Test
    public void episodeTitlesCarryTheirNumber() {
        assertEquals("Episode 3: Pilot", MediaTokenLoader.formatTitle(RuntimeEnvironment.getApplication(), 3, "Pilot"));
        // Episode number 0 is expected to leave the title bare instead of adding a prefix.
        assertEquals("Pilot", MediaTokenLoader.formatTitle(RuntimeEnvironment.getApplication(), 0, "Pilot"));
    }
}
