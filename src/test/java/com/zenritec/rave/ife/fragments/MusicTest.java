/*
 * Plays music end to end through the app, the stub server and Robolectric's media and audio
 * shadows, checking the audio service, the mini and full players, the stop pop-up, analytics and
 * interruptions. album opens the Music page, taps an album and returns its track list; playTrack
 * also taps a row, which starts the service. The state is read from the shared AudioPlaybackState
 * held by AppEnvironment on every poll. Analytics counts come from the server by asset id and
 * event code; the asserts tie "401-1" to an album's first track and "401-2" to its second.
 * broadcast sends through LocalBroadcastManager, as the app's announcement notice does, while the
 * unplugging test uses a system-wide broadcast.
 */
package com.zenritec.rave.ife.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.dialog.MessageDialog;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.host.AppHost;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.service.WebSocketService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

/** Listening to music (J12): album, audio service, mini and full player, stop pop-up, interruptions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
    private static final long WAIT = 10000;
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void startApp() throws Exception {
        host.server.setPlayerHeartbeat(1);
        host.launchToMain(WAIT);
    }

    /**
     * Fetched anew on each call, so lambdas passed to runUntil always see the current state.
     */
    private static AudioPlaybackState state() {
        return AppEnvironment.getInstance().getAudioPlaybackState();
    }

    private Fragment in(int holder) {
        return ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentById(holder);
    }

    private int events(String assetId, AnalyticsEvent event) {
        return host.server.playbackEventCount(assetId, event.getCode());
    }

    /** Music, and the album at that place; returns its track list. */
    private ListView album(int album) throws Exception {
        host.openPage("Music");
        AdapterView<?> grid = (AdapterView<?>) host.current.findViewById(R.id.rw_collection_grid_view);
        // More children than the index means the cell at that position exists and can be clicked.
        host.runUntil(WAIT, () -> grid.getChildCount() > album);
        host.clickItem(grid, album);
        host.runUntil(WAIT, () -> in(R.id.rw_overlay_fragment_holder) instanceof AudioDetailsFragment);
        return (ListView) in(R.id.rw_overlay_fragment_holder).getView().findViewById(R.id.rw_details_list);
    }

    /** Music, the album at that place, and its track at that row; returns the track list. */
    private ListView playTrack(int album, int row) throws Exception {
        ListView tracks = album(album);
        host.clickItem(tracks, row);
        return tracks;
    }

    /**
     * A local broadcast only reaches receivers registered with LocalBroadcastManager, not the
     * system-wide ones.
     */
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action));
    }

    @Test
    public void anAlbumPlaysInTheMiniAndFullPlayerUntilStopped() throws Exception {
        ListView tracks = playTrack(0, 0);
        // The adapter yields the track titles in album order.
        assertEquals(Arrays.asList("Take-off", "Cruising Altitude", "Descent"),
                Arrays.asList(tracks.getItemAtPosition(0), tracks.getItemAtPosition(1), tracks.getItemAtPosition(2)));
        assertTrue(in(R.id.rw_audio_mini_fragment_holder) instanceof AudioPlayerMiniFragment);
        // shown at the bottom, drawn over the album's details
        View miniHolder = host.current.findViewById(R.id.rw_audio_mini_fragment_holder);
        ViewGroup main = (ViewGroup) miniHolder.getParent();
        assertTrue(miniHolder.isShown() && miniHolder.getHeight() > 0);
        // A higher child index is drawn later, which puts the mini holder on top of the overlay
        // holder.
        assertTrue(main.indexOfChild(miniHolder) > main.indexOfChild(main.findViewById(R.id.rw_overlay_fragment_holder)));
        // Exactly one STARTED event must be counted for the first track once playback begins.
        host.runUntil(WAIT, () -> state().isPlaying() && events("401-1", AnalyticsEvent.STARTED) == 1);
        Notification playing = shadowOf(host.service(AudioPlayerService.class)).getLastForegroundNotification();
        // The foreground notification's tap leads back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(host.texts().containsAll(Arrays.asList("Take-off", "The Contrails - Night Flight")));

        View mini = in(R.id.rw_audio_mini_fragment_holder).getView();
        // tapWhereDrawn presses the button at its on-screen position. The first press pauses and
        // the second resumes, each adding one event.
        host.tapWhereDrawn(mini.findViewById(R.id.rw_aplayer_play_pause));
        host.runUntil(WAIT, () -> state().isPaused() && events("401-1", AnalyticsEvent.PAUSED) == 1);
        host.tapWhereDrawn(mini.findViewById(R.id.rw_aplayer_play_pause));
        host.runUntil(WAIT, () -> state().isPlaying() && events("401-1", AnalyticsEvent.RESUMED) == 1);

        // volume keys move the music stream while the service runs
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        host.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One key press moves the stream one step, from 4 to 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the full player: no previous track yet, next plays the second
        mini.findViewById(R.id.rw_aplayer_title).performClick();
        // Opening the full player removes the mini player, so only one of the two is attached at a
        // time.
        host.runUntil(WAIT, () -> in(R.id.rw_audio_normal_fragment_holder) instanceof AudioOverlayFragment
                && in(R.id.rw_audio_mini_fragment_holder) == null);
        View full = in(R.id.rw_audio_normal_fragment_holder).getView();
        // On track 0 there is nothing before it, so previous is disabled.
        assertFalse(full.findViewById(R.id.rw_aplayer_previous).isEnabled());
        host.tap(full.findViewById(R.id.rw_aplayer_next));
        host.runUntil(WAIT, () -> state().currentTrack == 1 && state().isPlaying());
        // Leaving the first track counts one STOPPED event for it.
        assertEquals(1, events("401-1", AnalyticsEvent.STOPPED));
        assertTrue(host.texts().contains("Cruising Altitude"));

        View seekBar = full.findViewById(R.id.rw_aplayer_seek_progress);
        // The drag waits until the time label shows, so the seek bar has been laid out and sized.
        host.runUntil(WAIT, () -> full.findViewById(R.id.rw_aplayer_time_current).getVisibility() == View.VISIBLE);
        // The drag runs from a tenth to seven tenths of the bar's width along its middle line. The
        // wait only asks for a position of at least 6, not an exact value.
        host.drag(seekBar, seekBar.getWidth() * 0.1f, seekBar.getWidth() * 0.7f, seekBar.getHeight() / 2f);
        host.runUntil(WAIT, () -> state().getPosition() >= 6);

        // minimized again; the pop-up, cancelled, lets go of its view; then stopped from the pop-up
        host.tap(full.findViewById(R.id.rw_details_close_button));
        host.runUntil(WAIT, () -> in(R.id.rw_audio_mini_fragment_holder) instanceof AudioPlayerMiniFragment);
        in(R.id.rw_audio_mini_fragment_holder).getView().findViewById(R.id.rw_aplayer_ellipsis_button).performClick();
        host.runUntil(WAIT, () -> in(R.id.rw_now_playing_popup_fragment_holder) instanceof AudioStopPopupFragment);
        View popup = in(R.id.rw_now_playing_popup_fragment_holder).getView();
        popup.findViewById(R.id.rw_cancel_aplayer_popup_button).performClick();
        host.runUntil(WAIT, () -> in(R.id.rw_now_playing_popup_fragment_holder) == null);
        // After cancelling, the pop-up's view no longer holds a touch listener.
        assertNull(shadowOf(popup).getOnTouchListener());
        in(R.id.rw_audio_mini_fragment_holder).getView().findViewById(R.id.rw_aplayer_ellipsis_button).performClick();
        host.runUntil(WAIT, () -> in(R.id.rw_now_playing_popup_fragment_holder) instanceof AudioStopPopupFragment);
        in(R.id.rw_now_playing_popup_fragment_holder).getView().findViewById(R.id.rw_stop_audio_button).performClick();
        // Stopping from the pop-up ends the service and removes both the mini player and the
        // pop-up.
        host.runUntil(WAIT, () -> host.service(AudioPlayerService.class) == null && in(R.id.rw_audio_mini_fragment_holder) == null
                && in(R.id.rw_now_playing_popup_fragment_holder) == null);
        // The static flag is cleared too, not just the service instance.
        assertFalse(AudioPlayerService.running);
        // The stop happens on the second track, so it is counted under that track's asset id.
        host.runUntil(WAIT, () -> events("401-2", AnalyticsEvent.STOPPED) == 1);
    }

    @Test
    public void anAnnouncementPausesUntilItEndsButAUsersPauseStays() throws Exception {
        playTrack(0, 0);
        host.runUntil(WAIT, () -> state().isPlaying());
        in(R.id.rw_audio_mini_fragment_holder).getView().findViewById(R.id.rw_aplayer_title).performClick();
        host.runUntil(WAIT, () -> in(R.id.rw_audio_normal_fragment_holder) instanceof AudioOverlayFragment);

        // The flag is set before the broadcast so that receivers reading PaStatus see the
        // announcement as on.
        PaStatus.getInstance().setPaOn(true);
        broadcast(WebSocketService.ACTION_PA_STATE_CHANGED);
        host.runUntil(WAIT, () -> state().isPaused());
        PaStatus.getInstance().setPaOn(false);
        broadcast(WebSocketService.ACTION_PA_STATE_CHANGED);
        host.runUntil(WAIT, () -> state().isPlaying());
        // Half a second more shows playback resumed and stays resumed after the announcement ends.
        host.run(500);
        assertTrue(state().isPlaying());

        AudioPlayerService.pause(host.current);
        host.runUntil(WAIT, () -> state().isPaused());
        // The service goes active and then inactive. Because the user paused before, the pause
        // must survive both changes.
        PaStatus.getInstance().setServiceActive(true);
        PaStatus.getInstance().setServiceActive(false);
        host.run(500);
        assertTrue(state().isPaused());
    }

    @Test
    public void focusLossPausesOrStopsAndUnpluggingPauses() throws Exception {
        playTrack(0, 0);
        host.runUntil(WAIT, () -> state().isPlaying());
        host.audioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // There is no wait: a transient focus loss pauses playback at once.
        assertTrue(state().isPaused());
        host.audioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.runUntil(WAIT, () -> state().isPlaying());

        // Unplugging arrives as a system-wide broadcast, unlike the local announcement notice.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.runUntil(WAIT, () -> state().isPaused());

        host.audioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent focus loss ends the service instead of pausing it.
        host.runUntil(WAIT, () -> host.service(AudioPlayerService.class) == null);
    }

    @Test
    public void anEpisodeWaitingForTheStopPopUpIsDroppedWhenItsDetailsAreLeft() throws Exception {
        playTrack(0, 0);
        host.runUntil(WAIT, () -> in(R.id.rw_audio_mini_fragment_holder) instanceof AudioPlayerMiniFragment && state().isPlaying());
        // The music keeps playing while the TV page and an episode's details are opened.
        host.openPage("TV");
        AdapterView<?> grid = (AdapterView<?>) host.current.findViewById(R.id.rw_collection_grid_view);
        host.runUntil(WAIT, () -> grid.getChildCount() > 0);
        host.clickItem(grid, 0);
        host.runUntil(WAIT, () -> in(R.id.rw_overlay_fragment_holder) instanceof EpisodeDetailsFragment);
        MediaDetailsFragment details = (MediaDetailsFragment) in(R.id.rw_overlay_fragment_holder);
        ListView episodes = (ListView) details.getView().findViewById(R.id.rw_details_list);
        in(R.id.rw_audio_mini_fragment_holder).getView().findViewById(R.id.rw_aplayer_ellipsis_button).performClick();
        host.runUntil(WAIT, () -> in(R.id.rw_now_playing_popup_fragment_holder) instanceof AudioStopPopupFragment);
        // the token comes while the pop-up still shows, so the episode's player waits for it to go;
        // meanwhile the flight map is opened
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        // The loop idles the main looper in steps of 5 ms until the details stop requesting or
        // WAIT runs out by the wall clock.
        for (long end = System.currentTimeMillis() + WAIT; details.isRequesting && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.current.findViewById(R.id.rw_ttd_overlay).performClick();
        host.run(1000);
        // The details fragment has been detached, and the current activity is still MainActivity
        // rather than one for the episode.
        assertNull(details.getActivity());
        assertTrue(host.current instanceof MainActivity);
    }

    @Test
    public void aTrackWhoseStreamCantBeOpenedSkipsToTheNext() throws Exception {
        ListView tracks = album(0);
        // Here the row is clicked directly, and the failure is registered right after, before the
        // track's stream is opened.
        tracks.performItemClick(tracks.getChildAt(0), 0, 0);
        // the device's player can't open the first track's stream
        ShadowMediaPlayer.addException(DataSource.toDataSource(state().getCurrentTrack().playUrl), new IOException("setDataSource failed."));
        // The failed track is skipped, so the second track (index 1) ends up playing.
        host.runUntil(WAIT, () -> state().currentTrack == 1 && state().isPlaying());
    }

    @Test
    public void aTrackPickedAsTheAppEndsDoesNotStart() throws Exception {
        ListView tracks = album(0);
        tracks.performItemClick(tracks.getChildAt(0), 0, 0);
        // the app ends before the mini player's slide-in, after which the track would start
        host.end();
        // One second passes after the app ends, long enough for the delayed start to have fired.
        host.pass(1000);
        // The service is not running, so the start was dropped.
        assertFalse(AudioPlayerService.running);
    }

    @Test
    public void aRejectedStreamSkipsToTheNextTrackAndTheLastShowsTheError() throws Exception {
        ListView tracks = playTrack(1, 0);
        // The second album's first track is rejected, so play moves on to index 1.
        host.runUntil(WAIT, () -> state().currentTrack == 1 && state().isPlaying());
        // Picking row 2, the last track, which is also rejected, leaves no next track, so the
        // error dialog shows instead.
        host.clickItem(tracks, 2);
        host.runUntil(WAIT, () -> ((FragmentActivity) host.current).getSupportFragmentManager()
                .findFragmentByTag(MessageDialog.class.getSimpleName()) != null);
        assertTrue(host.texts().contains(host.current.getString(R.string.rw_audio_playback_error_dialog_message)));
        host.runUntil(WAIT, () -> host.service(AudioPlayerService.class) == null);
        // With the service ended, the mini player is removed as well.
        assertNull(in(R.id.rw_audio_mini_fragment_holder));
    }
}
