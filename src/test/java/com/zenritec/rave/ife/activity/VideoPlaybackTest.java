/*
 * Exercises video playback end to end, from the main screen's Movies and TV pages, against the
 * test server that the AppHost rule runs. That server also counts the playback analytics events
 * the players post. Each test starts at MainActivity, and the player heartbeat is set before
 * launch. play opens a page, taps a grid item and waits until the expected player type is current
 * and playing. showControls reveals the hidden controls before any tap on them. The other tests
 * cover the native player, a player paused before its surface exists, episode chaining, failing or
 * empty tokens, and pausing for announcements.
 */
package com.zenritec.rave.ife.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.dialog.MessageDialog;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.host.AppHost;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.service.WebSocketService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Watching a video (J11): details, token, DivX and native players, controls, playback events. */
// the players are landscape activities
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlaybackTest {
    private static final long WAIT = 10000;
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void startApp() throws Exception {
        // The heartbeat must be set before launchToMain. With it, the first test sees at least two
        // PLAYING events within a single wait.
        host.server.setPlayerHeartbeat(1);
        host.launchToMain(WAIT);
    }

    private int events(String assetId, AnalyticsEvent state) {
        // Counts the events the server received for this asset whose state equals the event's
        // code.
        return host.server.playbackEventCount(assetId, state.getCode());
    }

    /** Opens the page and taps its item; waits for the player of that type to play. */
    private BasePlayerActivity play(String page, int item, Class<? extends BasePlayerActivity> type) throws Exception {
        host.openPage(page);
        AdapterView<?> grid = (AdapterView<?>) host.current.findViewById(R.id.rw_collection_grid_view);
        // The test waits until the grid has at least item + 1 children, so the click lands on an
        // item that exists.
        host.runUntil(WAIT, () -> grid.getChildCount() > item);
        host.clickItem(grid, item);
        // Both conditions are needed, because the player activity can be current before its
        // playback has begun.
        host.runUntil(WAIT, () -> type.isInstance(host.current) && ((BasePlayerActivity) host.current).isPlaying());
        return (BasePlayerActivity) host.current;
    }

    private void showControls(BasePlayerActivity player) throws Exception {
        // The tap happens only when the bottom bar is hidden, so a repeated call does not tap
        // again. The 600 ms run gives the controls time to appear before the caller taps them.
        if (player.findViewById(R.id.rw_bottom_bar).getVisibility() != View.VISIBLE) {
            host.tap(player.findViewById(R.id.rw_backgroundArea));
            host.run(600);
        }
    }

    @Test
    public void aMoviePlaysPausesSeeksClosesAndStartsAgainWhereItWas() throws Exception {
        BasePlayerActivity player = play("Movies", 0, DivXPlayerActivity.class);
        Intent intent = player.getIntent();
        // The extras show that the first Movies item is 201-movie with its ticket. The default of
        // true for the trailer flag makes a missing extra fail the check.
        assertEquals("201-movie", intent.getStringExtra("KEY_INTENT_MOVIE_ID"));
        assertEquals("ticket-201-movie", intent.getStringExtra("KEY_INTENT_MOVIE_TICKET"));
        assertFalse(intent.getBooleanExtra("KEY_INTENT_IS_TRAILER", true));
        // At least two PLAYING events but exactly one STARTED are expected: PLAYING repeats while
        // the movie plays, and the start is reported once.
        host.runUntil(WAIT, () -> events("201-movie", AnalyticsEvent.PLAYING) >= 2);
        assertEquals(1, events("201-movie", AnalyticsEvent.STARTED));

        showControls(player);
        host.tap(player.findViewById(R.id.rw_pause));
        // The pause button toggles. The first tap gives one PAUSED and stops playback, and the
        // second gives one RESUMED.
        host.runUntil(WAIT, () -> events("201-movie", AnalyticsEvent.PAUSED) == 1 && !player.isPlaying());
        host.tap(player.findViewById(R.id.rw_pause));
        host.runUntil(WAIT, () -> events("201-movie", AnalyticsEvent.RESUMED) == 1 && player.isPlaying());

        // drag to the middle, then two taps on rewind within a second: 20 s back
        showControls(player);
        View progress = player.findViewById(R.id.rw_mediacontroller_progress);
        // Dragging from x 0 to half the bar's width seeks to about the middle. The seek is
        // reported as the second RESUMED, and the position must lie within 60000 ms of half the
        // duration.
        host.drag(progress, 0, progress.getWidth() / 2f, progress.getHeight() / 2f);
        host.runUntil(WAIT, () -> events("201-movie", AnalyticsEvent.RESUMED) == 2);
        assertTrue(Math.abs(player.getCurrentPosition() - player.getDuration() / 2) < 60000);
        int before = player.getCurrentPosition();
        host.tap(player.findViewById(R.id.rw_rew));
        host.tap(player.findViewById(R.id.rw_rew));
        host.runUntil(WAIT, () -> events("201-movie", AnalyticsEvent.RESUMED) == 3);
        // For example, with before at 1,800,000 ms, the position must land within 3000 ms of
        // 1,780,000 ms. The seek is reported as the third RESUMED.
        assertTrue(Math.abs(player.getCurrentPosition() - (before - 20000)) < 3000);

        // the audio picker lists the player's tracks; a pick is reported with its language
        player.findViewById(R.id.rw_selection).performClick();
        host.run(200);
        ListView languages = (ListView) player.findViewById(R.id.rw_languages_list);
        assertEquals(2, languages.getCount());
        // The French track is picked by its label whatever its position in the list, and the
        // reported event must carry language=fra.
        host.clickItem(languages, "Français".equals(languages.getItemAtPosition(0)) ? 0 : 1);
        host.runUntil(WAIT, () -> events("201-movie", AnalyticsEvent.AUDIO_CHANGE) == 1);
        assertTrue(host.server.playbackEvents().toString().contains("language=fra"));

        // subtitles on, then off again: reported with their language, or "off"
        ListView subtitles = (ListView) player.findViewById(R.id.rw_subtitles_list);
        // There are three subtitle entries. Item 1 turns subtitles on and item 0 turns them off,
        // which gives two SUBTITLE_CHANGE events.
        assertEquals(3, subtitles.getCount());
        host.clickItem(subtitles, 1);
        host.clickItem(subtitles, 0);
        host.runUntil(WAIT, () -> events("201-movie", AnalyticsEvent.SUBTITLE_CHANGE) == 2);
        assertTrue(host.server.playbackEvents().toString().contains("language=off"));

        // the volume bar sets the music stream, and the player keeps it there
        player.findViewById(R.id.rw_volume).performClick();
        host.run(200);
        assertEquals(View.VISIBLE, player.findViewById(R.id.rw_volume_control).getVisibility());
        SeekBar volume = (SeekBar) player.findViewById(R.id.rw_volume_bar);
        // The drag runs from 10% to 90% of the bar's width, and the music stream volume must then
        // equal the bar's progress.
        host.drag(volume, volume.getWidth() * 0.1f, volume.getWidth() * 0.9f, volume.getHeight() / 2f);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int set = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(volume.getProgress(), set);
        // The stream is forced to 0 from outside. Within 700 ms the player must have put back the
        // value it set.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        host.run(700);
        assertEquals(set, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the controls hide after 5 s, and a tap on the picture shows them again
        host.runUntil(WAIT, () -> player.findViewById(R.id.rw_bottom_bar).getVisibility() != View.VISIBLE);
        host.tap(player.findViewById(R.id.rw_backgroundArea));
        host.runUntil(WAIT, () -> player.findViewById(R.id.rw_bottom_bar).getVisibility() == View.VISIBLE);

        // The position at closing is kept, so the check can confirm that reopening the movie
        // resumes no more than 1000 ms before it.
        int kept = player.getCurrentPosition();
        host.tap(player.findViewById(R.id.rw_close));
        // Closing must return to MainActivity and report exactly one STOPPED.
        host.runUntil(WAIT, () -> host.current instanceof MainActivity && events("201-movie", AnalyticsEvent.STOPPED) == 1);

        BasePlayerActivity again = play("Movies", 0, DivXPlayerActivity.class);
        assertTrue(again.getCurrentPosition() >= kept - 1000);
    }

    @Test
    public void aNonDivxTitlePlaysInTheNativePlayerToItsEnd() throws Exception {
        BasePlayerActivity player = play("Movies", 2, NativePlayerActivity.class);
        // The third Movies item, 202-movie, opens NativePlayerActivity, and its token is an asset
        // URL on the test server.
        assertTrue(player.getIntent().getStringExtra("KEY_INTENT_MOVIE_TOKEN").endsWith("/api/assets/202-movie.mp4"));
        // The duration is 6000 ms, so the wait below for MainActivity ends when the clip plays
        // through.
        assertEquals(6000, player.getDuration());
        showControls(player);
        host.tap(player.findViewById(R.id.rw_pause));
        // The playing state is checked right after each tap with no wait, so this player must
        // switch at once.
        assertFalse(player.isPlaying());
        host.tap(player.findViewById(R.id.rw_pause));
        assertTrue(player.isPlaying());
        // at its end the player returns RESULT_OK to the main screen
        host.runUntil(WAIT, () -> host.current instanceof MainActivity);
        // The result code is read from the finished player's shadow.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void aPlayerPausedBeforeItsSurfaceCameOpensOnResume() throws Exception {
        Intent intent = new Intent(host.current, NativePlayerActivity.class)
                .putExtra("KEY_INTENT_MOVIE_ID", "202-movie")
                .putExtra("KEY_INTENT_MOVIE_TOKEN", "http://" + host.server.host() + "/assets/202-movie.mp4");
        // setup runs create through resume, and pause follows at once, so the player is paused
        // before surfaces are reported.
        ActivityController<NativePlayerActivity> player = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().pause();
        // The surfaces are reported while the player is paused. Resuming with window focus must
        // then start playback.
        AppHost.surfaces(player.get(), true);
        host.run(500);
        player.resume().windowFocusChanged(true);
        host.runUntil(WAIT, player.get()::isPlaying);
        // This controller was built outside host, so the test tears it down itself.
        player.pause().stop().destroy();
    }

    @Test
    public void anEpisodePlaysOnIntoTheNextOne() throws Exception {
        host.openPage("TV");
        AdapterView<?> grid = (AdapterView<?>) host.current.findViewById(R.id.rw_collection_grid_view);
        host.runUntil(WAIT, () -> grid.getChildCount() > 0);
        host.clickItem(grid, 0);
        host.runUntil(WAIT, () -> host.current.findViewById(R.id.rw_details_list) != null);
        // The first TV grid item opens a details list, and its first entry starts 311-movie in
        // DivXPlayerActivity.
        host.clickItem((ListView) host.current.findViewById(R.id.rw_details_list), 0);
        host.runUntil(WAIT, () -> host.current instanceof DivXPlayerActivity && ((BasePlayerActivity) host.current).isPlaying());
        BasePlayerActivity player = (BasePlayerActivity) host.current;
        // Before the episode ends, the shared media list holds two entries, the first titled The
        // Dunes. After the switch it holds one.
        assertEquals(2, AppEnvironment.getInstance().getMediaList().size());
        assertEquals("The Dunes", AppEnvironment.getInstance().getMediaList().get(0).title);

        // to the end of the first episode: the second one plays in the same player
        showControls(player);
        View progress = player.findViewById(R.id.rw_mediacontroller_progress);
        // Dragging to the full width seeks to the end. COMPLETE for 311-movie and STARTED for
        // 312-movie must both be counted, with the same player instance still showing.
        host.drag(progress, 0, progress.getWidth(), progress.getHeight() / 2f);
        host.runUntil(WAIT, () -> events("311-movie", AnalyticsEvent.COMPLETE) == 1 && events("312-movie", AnalyticsEvent.STARTED) == 1);
        assertEquals("Coastlines - Episode 2: The Dunes", ((TextView) player.findViewById(R.id.rw_title)).getText().toString());
        assertEquals(1, AppEnvironment.getInstance().getMediaList().size());
    }

    @Test
    public void aTokenThatFailsShowsThePlaybackError() throws Exception {
        // Every token request fails, so tapping the item must show MessageDialog with the playback
        // error text while MainActivity stays current.
        host.server.setTokensFailing(true);
        host.openPage("Movies");
        AdapterView<?> grid = (AdapterView<?>) host.current.findViewById(R.id.rw_collection_grid_view);
        host.runUntil(WAIT, () -> grid.getChildCount() > 0);
        host.clickItem(grid, 0);
        host.runUntil(WAIT, () -> ((FragmentActivity) host.current).getSupportFragmentManager()
                .findFragmentByTag(MessageDialog.class.getSimpleName()) != null);
        assertTrue(host.texts().contains(host.current.getString(R.string.rw_video_playback_error_dialog_message)));
        assertTrue(host.current instanceof MainActivity);
    }

    @Test
    public void aTokenThatFailsAfterTheDetailsWereLeftIsDropped() throws Exception {
        host.server.setTokensFailing(true);
        // Token answers arrive 2000 ms late, and back is pressed before then. When the failure
        // comes, the details fragment has gone, and no MessageDialog may appear.
        host.server.setLateAnswers("/api/tokens/", 2000);
        host.openPage("Movies");
        AdapterView<?> grid = (AdapterView<?>) host.current.findViewById(R.id.rw_collection_grid_view);
        host.runUntil(WAIT, () -> grid.getChildCount() > 0);
        host.clickItem(grid, 0);
        Fragment details = ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
        host.current.onBackPressed();
        // The details fragment is captured before back is pressed, so its detachment can be
        // awaited before the late answer is let through.
        host.runUntil(WAIT, () -> details.getActivity() == null);
        // 3500 ms outlasts the 2000 ms delay, so the failed answer has surely arrived.
        host.run(3500);
        assertTrue(host.current instanceof MainActivity);
        assertNull(((FragmentActivity) host.current).getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getSimpleName()));
    }

    @Test
    public void anEmptyTokenIsADataFormatError() throws Exception {
        // Empty tokens still open DivXPlayerActivity, which must then show a dialog whose text
        // includes "data format error".
        host.server.setEmptyTokens(true);
        host.openPage("Movies");
        AdapterView<?> grid = (AdapterView<?>) host.current.findViewById(R.id.rw_collection_grid_view);
        host.runUntil(WAIT, () -> grid.getChildCount() > 0);
        host.clickItem(grid, 0);
        host.runUntil(WAIT, () -> host.current instanceof DivXPlayerActivity && host.dialog() != null);
        assertTrue(host.texts().toString().contains("data format error"));
    }

    @Test
    public void anAnnouncementAndDecompressionPauseUntilTheLastEnds() throws Exception {
        BasePlayerActivity player = play("Movies", 0, DivXPlayerActivity.class);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // as WebSocketService announces them
        PaStatus.getInstance().setPaOn(true);
        // Each change to PaStatus is followed by the same broadcast, and the player must react to
        // the new state.
        broadcasts.sendBroadcast(new Intent(WebSocketService.ACTION_PA_STATE_CHANGED));
        host.runUntil(WAIT, () -> !player.isPlaying());
        // Ending the announcement while the service flag is set must keep the player paused. 500
        // ms gives it time to resume if it were going to.
        PaStatus.getInstance().setServiceActive(true);
        PaStatus.getInstance().setPaOn(false);
        broadcasts.sendBroadcast(new Intent(WebSocketService.ACTION_PA_STATE_CHANGED));
        host.run(500);
        assertFalse(player.isPlaying());
        // Clearing the service flag, with no broadcast sent after it, must bring playback back.
        PaStatus.getInstance().setServiceActive(false);
        host.runUntil(WAIT, player::isPlaying);
    }
}
