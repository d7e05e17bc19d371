/*
 * Plays a licensed video stream through an IMediaPlayer engine on top of the shared player
 * activity, and adds audio and subtitle track menus plus subtitle rendering. A token, ticket and
 * server URL come from MediaTokenLoader first. openPlayer then creates the engine and attaches the
 * surface, and startPlayer sets the data source and starts asynchronous preparation. The engine
 * reports back through update() with numeric event codes, which are handled on the UI thread. On
 * the prepared event the track lists are built, saved track choices are reapplied, and playback
 * starts or stays paused depending on app state. Position events drive the progress bar and,
 * through PositionNotifier, the SubtitleDisplay that swaps queued subtitle text in by time; after
 * the end of a stream, episodes queued in the AppEnvironment media list are loaded one at a time
 * before the activity finishes with RESULT_OK.
 */
package com.zenritec.rave.ife.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.divx.android.playerpack.reference.player.IMediaPlayer;
import com.divx.android.playerpack.reference.player.MediaPlayer;
import com.divx.android.playerpack.reference.player.common.CommonErrors;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.TokenModel;
import com.zenritec.rave.ife.models.VideoLangModel;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.AnalyticsTracker;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.LanguageResolver;
import com.zenritec.rave.ife.utils.MediaTokenLoader;
import com.zenritec.rave.ife.utils.ThemeUtils;
import logging.core.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Listens to scrolling in both track lists so that each scroll postpones auto-hide. It also
 * observes the engine, having registered itself with addObserver in startPlayer, so that engine
 * events reach update().
 */
public class DivXPlayerActivity extends BasePlayerActivity implements AbsListView.OnScrollListener, Observer {
    /**
     * MIME type passed to the engine with every data source.
     */
    private static final String MEDIA_TYPE = "application/vod";
    /**
     * Language and country passed to setDataSource, fixed whatever the UI language is.
     */
    private static final String CONTENT_LANGUAGE = "en";
    private static final String CONTENT_LOCALE = "US";
    /**
     * Sentinel engine index for the subtitle "Off" entry, and the value meaning no pending audio
     * position.
     */
    private static final int NO_TRACK_SELECTED = -1;

    /**
     * Audio tracks in display order. Each entry pairs a title with the engine's own track index,
     * so after sorting a list position and an engine index usually differ.
     */
    private final ArrayList<VideoLangModel> audioTracks = new ArrayList<VideoLangModel>();
    /**
     * Subtitle menu entries: position 0 is the "Off" entry, followed by the sorted engine tracks.
     * The list is empty when the engine reports no subtitles.
     */
    private final ArrayList<VideoLangModel> subtitleTracks = new ArrayList<VideoLangModel>();
    /**
     * Adapters are created on the first track-list build and reused for every later build.
     */
    private BaseAdapter audioAdapter, subtitleAdapter;
    /**
     * Null until openPlayer creates the engine and again after releasePlayer. isPlayerReady tests
     * only this field.
     */
    private IMediaPlayer mediaPlayer;
    /**
     * Set by onPause after it stops a player that was not yet prepared. While true, stopPlayer
     * skips the base stop, and onResume reopens the player.
     */
    private boolean restartOnResume = false;
    /**
     * Last values read from the engine while it was prepared. They are returned when the engine is
     * absent or unprepared, and are reset to 0 for each new episode.
     */
    private int lastPosition = 0; // millis
    private int lastDuration = 0; // millis
    private ListView audioList, subtitleList;
    private TextView subtitleView, audioTitle, subtitleTitle;
    /**
     * Reports PLAYING every configured heartbeat interval by re-posting itself. playNow starts it;
     * pause, the STOP event and releasePlayer remove it.
     */
    private Runnable heartbeatRunnable;
    /**
     * Lets the first playNow start the heartbeat at once without a RESUMED report.
     */
    private boolean firstStart = true;
    /**
     * Position in audioTracks of the track in the current GUI language. Applied after prepare only
     * when the saved audio track already matches the engine's.
     */
    private int pendingAudioIndex = NO_TRACK_SELECTED;
    /**
     * GUI language codes from the configuration. Tracks in one of these languages are sorted ahead
     * of all others.
     */
    private ArrayList<String> systemLanguages;
    /**
     * GUI code of the configured current language. The first generateAudioTrackList call uses it
     * and then clears it.
     */
    private String currentLanguageGui;
    private View audioBar, subtitleBar, selectionControl;
    /**
     * True when, in active mode, prepare finds too few tracks to offer a choice. onControlsHidden
     * then leaves the selection panel as it is.
     */
    private boolean noTracksAvailable;
    /**
     * Set by the end-of-stream event and read by the following STOP event. The STOP event uses it
     * to load the next episode or finish, instead of reporting STOPPED.
     */
    private boolean playbackCompleted = false;
    /**
     * Forwards engine position updates to subtitleDisplay, which onCreate registers as its
     * observer.
     */
    private PositionNotifier positionNotifier = new PositionNotifier();
    private Typeface subtitleTypeface;
    private SubtitleDisplay subtitleDisplay = new SubtitleDisplay();


    /**
     * Takes the next Media off the shared list and makes its movie asset current, then requests a
     * license for it. On success the token, ticket and server are stored and prepareAsset opens
     * the engine. On failure the method calls itself to try the following entry. Each attempt
     * removes one entry, so a run of failures ends once the list is empty, and then the activity
     * finishes with RESULT_OK.
     */
    private void setupNextEpisodeIfAny() {
        List<Media> mediaList = AppEnvironment.getInstance().getMediaList();
        if (mediaList.isEmpty()) {
            setResult(RESULT_OK, new Intent());
            AppLogger.info("Stop player called from setupNextEpisodeIfAny");
            stopPlayer(true);
            finish();
            return;
        }

        // remove(0) consumes the queue, so each episode is attempted at most once.
        final Media media = mediaList.remove(0);
        final MediaAsset asset = media.getMovieAsset();
        // Keeps the shared current asset in step with the episode being loaded, since
        // loadTokenAndOpenPlayer reads it from there.
        AppEnvironment.getInstance().setMediaAsset(asset);
        MediaTokenLoader.MediaTokenSuccessListener tokenListener = new MediaTokenLoader.MediaTokenSuccessListener() {
            @Override
            public void onToken(TokenModel tokenModel) {
                movieToken = tokenModel.token;
                movieTicket = tokenModel.ticket;
                movieServer= tokenModel.getServerUrl();
                prepareAsset(media, asset);
            }
        };
        MediaTokenLoader.FailureCallback failureCallback = new MediaTokenLoader.FailureCallback() {
            @Override
            public void onError() {
                // A failed license skips to the next queued episode instead of stopping playback.
                setupNextEpisodeIfAny();
            }
        };
        MediaTokenLoader.requestLicense(asset, tokenListener, failureCallback);
    }

    /**
     * Requests a license for the current asset. On success it stores the credentials and calls
     * openPlayer again, which now finds a token and creates the engine. On failure the player
     * stops and the activity finishes.
     */
    private void loadTokenAndOpenPlayer() {
        MediaTokenLoader.MediaTokenSuccessListener successListener = new MediaTokenLoader.MediaTokenSuccessListener() {
            @Override
            public void onToken(TokenModel token) {
                movieToken = token.token;
                movieTicket = token.ticket;
                movieServer = token.getServerUrl();
                openPlayer();
            }
        };

        MediaTokenLoader.FailureCallback failureCallback = new MediaTokenLoader.FailureCallback() {
            @Override
            public void onError() {
                stopPlayer(false);
                finish();
            }
        };

        MediaTokenLoader.requestLicense(AppEnvironment.getInstance().getMediaAsset(), successListener, failureCallback);
    }

    /**
     * Sizes the subtitle text to a third of a pause-icon height: 15% of the surface height on
     * tablets and 20% otherwise. Example: a 1920x1080 surface on a phone gives an icon height of
     * 216 and text of 72 px. Side margins are 96 px, 5% of the width, and the bottom margin is 54
     * px, 5% of the height. The parent layout must be a LinearLayout for the cast.
     */
    private void resizeSubtitleView() {
        int surfaceWidth = surfaceView.getWidth();
        int surfaceHeight = surfaceView.getHeight();
        double iconScale = AppEnvironment.getInstance().isTablet() ? 0.15 : 0.2;
        int heightIconPause = (int) (iconScale * surfaceHeight);

        int sideMargin = (int) (surfaceWidth * 0.05);
        int bottomMargin = (int) (surfaceHeight * 0.05);
        // Does nothing if the layout has no subtitle view.
        if (subtitleView != null) {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightIconPause / 3);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subtitleView.getLayoutParams();
            params.setMargins(sideMargin, 0, sideMargin, bottomMargin);
            subtitleView.setLayoutParams(params);
        }

    }

    /**
     * Hands the engine constructor the saved position and the saved engine audio and subtitle
     * track indexes from the playback state.
     */
    private IMediaPlayer createMediaPlayer() {
        return new MediaPlayer(getPlaybackState().position, getPlaybackState().selectedAudioTrack, getPlaybackState().selectedSubtitleTrack);
    }

    /**
     * Rebuilds audioTracks from the engine. Each track is titled with the capitalized language
     * name when LanguageResolver knows its code, or with the raw code otherwise. Tracks in a
     * system language come first, sorted by SPECIAL_TITLE_COMPARATOR, and the rest follow, sorted
     * by TITLE_COMPARATOR. Does nothing before the engine exists; it is called from the prepared
     * event.
     */
    private void generateAudioTrackList() {
        if (!isPlayerReady()) return;
        // Keeps the controls visible while the menu is rebuilt.
        cancelHide();

        if (!audioTracks.isEmpty()) {
            audioTracks.clear();
        }

        // Cleared so that a position from an earlier list is never applied to this one.
        pendingAudioIndex = NO_TRACK_SELECTED;
        final ArrayList<VideoLangModel> specialTracks = new ArrayList<VideoLangModel>();
        final ArrayList<VideoLangModel> otherTracks = new ArrayList<VideoLangModel>();
        AppLogger.info("Generating audio track list");
        for (int i = 0; i < mediaPlayer.getAudioTrackCount(); i++) {
            String language = mediaPlayer.getAudioTrackLanguage(i);
            String title = language;
            Locale locale = LanguageResolver.getInstance().getLocale(language);
            if (locale != null) {
                title = LanguageResolver.capitalizedLanguageName(locale);
            }
            if (systemLanguages.contains(language)) {
                specialTracks.add(new VideoLangModel(title, i));
            } else {
                otherTracks.add(new VideoLangModel(title, i));
            }
        }
        Collections.sort(specialTracks, VideoLangModel.SPECIAL_TITLE_COMPARATOR);
        Collections.sort(otherTracks, VideoLangModel.TITLE_COMPARATOR);

        audioTracks.addAll(specialTracks);
        audioTracks.addAll(otherTracks);

        // The comparison uses the engine's language code, not the title. When several tracks share
        // the language, the loop keeps the last matching position in sorted order.
        if (currentLanguageGui != null) {
            for (int i = 0; i < audioTracks.size(); i++) {
                if (currentLanguageGui.equals(mediaPlayer.getAudioTrackLanguage(audioTracks.get(i).index))) {
                    pendingAudioIndex = i;
                }
            }
            // Clearing it means only the first build in this activity picks a GUI-language track;
            // later builds, such as for the next episode, leave pendingAudioIndex at
            // NO_TRACK_SELECTED.
            currentLanguageGui = null;
        }

        AppLogger.info("audio tracks count: " + audioTracks.size() + " == " + mediaPlayer.getAudioTrackCount());
        for (VideoLangModel audioTrack : audioTracks) {
            AppLogger.info("audio track: " + audioTrack.title);
        }

        if (audioAdapter == null) {
            audioAdapter = new AudioTrackAdapter(this);
        }
        // The adapter reads audioTracks directly, so setting it again shows the rebuilt list.
        audioList.setAdapter(audioAdapter);
        audioList.setOnItemClickListener(this);
    }

    /**
     * Builds the subtitle menu the same way as the audio menu, but with an "Off" entry first. Does
     * nothing before the engine exists.
     */
    private void generateSubtitleTrackList() {
        if (!isPlayerReady()) return;
        cancelHide();
        if (!subtitleTracks.isEmpty()) {
            subtitleTracks.clear();
        }
        // The "Off" entry carries NO_TRACK_SELECTED, which changeSubtitleTrack passes to the
        // engine to turn subtitles off.
        subtitleTracks.add(new VideoLangModel(getString(R.string.rw_subtitle_off), NO_TRACK_SELECTED));
        final ArrayList<VideoLangModel> specialTracks = new ArrayList<VideoLangModel>();
        final ArrayList<VideoLangModel> otherTracks = new ArrayList<VideoLangModel>();
        AppLogger.info("Generating subtitle track list, current = " + AppEnvironment.getInstance().configuration.currentLanguage);
        for (int i = 0; i < mediaPlayer.getSubtitleTrackCount(); i++) {
            String language = mediaPlayer.getSubtitleTrackLanguage(i);
            String title = language;
            Locale locale = LanguageResolver.getInstance().getLocale(language);
            if (locale != null) {
                title = LanguageResolver.capitalizedLanguageName(locale);
            }
            if (systemLanguages.contains(language)) {
                specialTracks.add(new VideoLangModel(title, i));
            } else {
                otherTracks.add(new VideoLangModel(title, i));
            }
        }

        Collections.sort(specialTracks, VideoLangModel.SPECIAL_TITLE_COMPARATOR);
        Collections.sort(otherTracks, VideoLangModel.TITLE_COMPARATOR);
        subtitleTracks.addAll(specialTracks);
        subtitleTracks.addAll(otherTracks);

        // If only "Off" remains, the engine has no subtitles. The list is then emptied, so the
        // adapter count is 0 and the prepared event hides the subtitle bar.
        if (subtitleTracks.size() < 2) {
            subtitleTracks.clear();
        }

        if (subtitleAdapter == null) {
            subtitleAdapter = new SubtitleTrackAdapter(this);
        }

        AppLogger.info("subtitle tracks count: " + subtitleTracks.size() + " == " + mediaPlayer.getSubtitleTrackCount());
        for (VideoLangModel subtitleTrack : subtitleTracks) {
            AppLogger.info("subtitle track: " + subtitleTrack.title);
        }

        subtitleList.setAdapter(subtitleAdapter);
        subtitleList.setOnItemClickListener(this);
    }

    /**
     * Switches the activity to another episode. It updates the protection flag, asset id and
     * displayed episode title, discards the previous playback state and zeroes the cached position
     * and duration before opening a new engine. openPlayer returns at once while mediaPlayer is
     * non-null, so the previous engine must already be released.
     */
    private void prepareAsset(final Media media, MediaAsset asset) {
        isProtected = asset.encrypted;
        movieId = String.valueOf(asset.assetId);
        String mediaTitle = MediaTokenLoader.formatTitle(getApplicationContext(), media.episodeNumber, media.title);

        // The series title and season are kept; only the episode title changes.
        setTitleText(movieTitle, mediaTitle, movieSeason);
        playbackState = null;

        lastPosition = 0;
        lastDuration = 0;
        openPlayer();
    }


    /**
     * Truncates to whole seconds, for example 65999 ms gives 65.
     */
    private int getPositionSeconds() {
        return getCurrentPosition() / 1000;
    }

    /**
     * Takes a position in the subtitle menu and maps it to the engine index. If that track is
     * already current it does nothing. Otherwise it pauses during the switch and restarts playback
     * if it was playing, then records the new engine index in the playback state.
     */
    private void changeSubtitleTrack(int position) {
        AppLogger.info("Changing subtitle track to position = " + position);
        int index = subtitleTracks.get(position).index;
        if (mediaPlayer.getCurrentSubtitleTrack() == index) {
            return;
        }
        boolean playing = false;
        if (mediaPlayer.isPlaying()) {
            playing = true;
            mediaPlayer.pause();
        }
        // Position 0 is "Off", which needs no loading overlay. For other positions the
        // SUBTITLE_CHANGED event hides the overlay again.
        if (position > 0) {
            setProgressOverlay(true, false);
        }

        // Analytics receives "off" for the sentinel index and the track's language code for any
        // other index.
        String subtitleLanguage = index == NO_TRACK_SELECTED ? "off" : mediaPlayer.getSubtitleTrackLanguage(index);

        AnalyticsTracker.reportPlayerState(AnalyticsEvent.SUBTITLE_CHANGE, movieId, getPositionSeconds(), subtitleLanguage);

        mediaPlayer.setCurrentSubtitleTrack(index);
        getPlaybackState().selectedSubtitleTrack = index;
        if (playing) {
            // resume playback if it was playing before
            mediaPlayer.start();
            scheduleAutoHide();
        }
    }

    /**
     * Like changeSubtitleTrack, but for audio. The overlay is always shown and is hidden by the
     * AUDIO_CHANGED event. The playing check uses isPlaying(), which also requires the prepared
     * state.
     */
    private void changeAudioTrack(int position) {
        AppLogger.info("Changing audio track to position = " + position);
        int index = audioTracks.get(position).index;
        if (mediaPlayer.getCurrentAudioTrack() == index) {
            return;
        }
        boolean playing = false;
        if (isPlaying()) {
            playing = true;
            mediaPlayer.pause();
        }
        setProgressOverlay(true, false);

        String audioLanguage = mediaPlayer.getAudioTrackLanguage(index);
        AnalyticsTracker.reportPlayerState(AnalyticsEvent.AUDIO_CHANGE, movieId, getPositionSeconds(), audioLanguage);

        mediaPlayer.setCurrentAudioTrack(index);
        getPlaybackState().selectedAudioTrack = index;
        if (playing) {
            // resume playback if it was playing before
            mediaPlayer.start();
            scheduleAutoHide();
        }
    }

    /**
     * View.setOnClickListener makes a view clickable. The clickable state is therefore saved first
     * and restored, so the selection button stays locked when initExtraViews disabled it in active
     * mode.
     */
    @Override
    protected void bindPlayerControls() {
        super.bindPlayerControls();

        boolean wasClickable = extraButton.isClickable();
        extraButton.setOnClickListener(this);
        if (!wasClickable) {
            extraButton.setClickable(false);
        }
        audioList.setOnScrollListener(this);
        subtitleList.setOnScrollListener(this);
    }

    @Override
    protected void initRunnables() {
        super.initRunnables();
        // Reports, then re-posts itself after the configured heartbeat seconds times 1000, for
        // example 30 gives 30000 ms.
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.reportPlayerState(AnalyticsEvent.PLAYING, movieId, getPositionSeconds());
                mainHandler.postDelayed(heartbeatRunnable, AppEnvironment.getInstance().configuration.playerHeartbeatDuration * 1000);
            }
        };
    }

    @Override
    protected void onControlsHidden() {
        // The panel is closed unless the app is in active mode with no tracks to choose. In that
        // case the button stays locked selected and the panel is left as it is.
        if (!AppEnvironment.getInstance().active || !noTracksAvailable) {
            extraButton.setSelected(false);
            selectionControl.setVisibility(View.GONE);
        }
    }

    @Override
    protected void resetVolumeControl() {
        super.resetVolumeControl();
        // The volume panel is closed whenever the volume control is reset.
        volumeControlView.setVisibility(View.GONE);
    }

    /**
     * Stores the engine's current audio and subtitle indexes and their positions in the displayed
     * menus, so that the prepared event can restore them. This happens only while prepared.
     * Example: audioTracks [en(2), fr(0)] with engine track 0 current gives selectedAudioTrack 0
     * and selectedAudioTrackIndex 1.
     */
    @Override
    protected void savePosition() {
        super.savePosition();
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            AppLogger.info("updating state with current audio track[" + mediaPlayer.getCurrentAudioTrack() + "] and current subtitle track[" + mediaPlayer.getCurrentSubtitleTrack() + "]");
            getPlaybackState().selectedAudioTrack = mediaPlayer.getCurrentAudioTrack();
            // The audio menu position defaults to 0 when no entry matches or the list is empty.
            getPlaybackState().selectedAudioTrackIndex = 0;
            if (audioTracks.size() > 0) {
                for (int i = 0; i < audioTracks.size(); i++) {
                    if (audioTracks.get(i).index == getPlaybackState().selectedAudioTrack) {
                        getPlaybackState().selectedAudioTrackIndex = i;
                        break;
                    }
                }
            }
            getPlaybackState().selectedSubtitleTrack = mediaPlayer.getCurrentSubtitleTrack();
            // The subtitle menu position is updated only when the menu has entries; otherwise the
            // previous value stays.
            if (subtitleTracks.size() > 0) {
                getPlaybackState().selectedSubtitleTrackIndex = 0;
                for (int i = 0; i < subtitleTracks.size(); i++) {
                    if (subtitleTracks.get(i).index == getPlaybackState().selectedSubtitleTrack) {
                        getPlaybackState().selectedSubtitleTrackIndex = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Seeks only on a prepared engine and ignores the request otherwise. Before preparation, the
     * start position reaches the engine through its constructor.
     */
    @Override
    protected void playAt(int positionMillis) {
        AppLogger.info("player seek to: " + positionMillis);
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            mediaPlayer.seekTo(positionMillis);
        }
    }

    @Override
    protected boolean onControlClick(View v) {
        boolean consumed = false;
        // While the engine exists but is not prepared, clicks are not consumed here.
        if (isPlayerReady() && !getPlaybackState().isPrepared()) return false;
        if (v.getId() == R.id.rw_selection) {
            showControls();
            // Since && binds tighter than ||, the panel toggles when the app is active and the
            // button is not selected, or when either menu has entries.
            if (AppEnvironment.getInstance().active && !extraButton.isSelected() || (audioAdapter != null && audioAdapter.getCount() > 0) || (subtitleAdapter != null && subtitleAdapter.getCount() > 0)) {
                extraButton.setSelected(!extraButton.isSelected());
                // Opening the track panel closes the volume panel, so at most one of them is
                // shown.
                if (extraButton.isSelected()) {
                    volumeControlView.setVisibility(View.GONE);
                    volumeButton.setSelected(false);
                }
                selectionControl.setVisibility(extraButton.isSelected() ? View.VISIBLE : View.GONE);
                if (isPlayerReady()) {
                    scheduleAutoHide();
                }
            }
            consumed = true;
        } else if (v.getId() == R.id.rw_volume) {
            showControls();
            volumeButton.setSelected(!volumeButton.isSelected());
            // Opening the volume panel closes the track panel only when the selection button is
            // clickable. A locked button keeps its panel.
            if (volumeButton.isSelected() && extraButton.isClickable()) {
                selectionControl.setVisibility(View.GONE);
                extraButton.setSelected(false);
            }
            volumeControlView.setVisibility(volumeButton.isSelected() ? View.VISIBLE : View.GONE);
            if (isPlayerReady()) {
                scheduleAutoHide();
            }
            consumed = true;
        }
        return consumed;
    }

    /**
     * While restartOnResume is true, stop requests are skipped until onResume or surfaceDestroyed
     * clears the flag. onPause makes its own stop call before setting the flag, so that call still
     * runs.
     */
    @Override
    protected void stopPlayer(boolean finished) {
        AppLogger.info("stopPlayer(" + finished + ")");
        if (!restartOnResume) {
            super.stopPlayer(finished);
        }
    }

    /**
     * Collects the configured GUI language codes into systemLanguages. The entry whose API
     * language equals the current language supplies currentLanguageGui. With no configuration or
     * no languages the list stays empty and no track is sorted ahead. Finally subscribes
     * subtitleDisplay to position updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        systemLanguages = new ArrayList<String>();
        if (AppEnvironment.getInstance().configuration != null
                && AppEnvironment.getInstance().configuration.availableLanguages != null
                && AppEnvironment.getInstance().configuration.availableLanguages.length > 0) {
            for (int i = 0; i < AppEnvironment.getInstance().configuration.availableLanguages.length; i++) {
                AppLogger.info("Adding to system languages: " + AppEnvironment.getInstance().configuration.availableLanguages[i].apiLanguage + " with code "+AppEnvironment.getInstance().configuration.availableLanguages[i].guiLanguage);
                String language = AppEnvironment.getInstance().configuration.availableLanguages[i].guiLanguage;
                systemLanguages.add(language);
                // If several entries match, the last one wins.
                if (AppEnvironment.getInstance().configuration.availableLanguages[i].apiLanguage.equals(AppEnvironment.getInstance().configuration.currentLanguage)) {
                    currentLanguageGui = AppEnvironment.getInstance().configuration.availableLanguages[i].guiLanguage;
                }
            }
        }
        if (positionNotifier != null) {
            positionNotifier.addObserver(subtitleDisplay);
        }
    }

    /**
     * The position is a menu position, not an engine index. The change methods translate it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.rw_languages_list) {
            changeAudioTrack(position);
        } else if (parent.getId() == R.id.rw_subtitles_list) {
            changeSubtitleTrack(position);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    /**
     * A prepared player is left to the base class. A player still preparing is stopped here and
     * reopened in onResume. Listeners on the selection button, both lists and the subtitle view
     * are detached while paused.
     */
    @Override
    protected void onPause() {
        AppLogger.info("onPause");
        super.onPause();
        if (isPlayerReady() && !getPlaybackState().isPrepared()) {
            AppLogger.info("onPause player will be stopped and restarted on resume.");
            stopPlayer(false);
            restartOnResume = true;
        }
        extraButton.setOnClickListener(null);

        audioList.setOnScrollListener(null);
        subtitleList.setOnScrollListener(null);

        subtitleView.setOnTouchListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.info("onResume");


        // Re-attaches the subtitle view touch listener removed in onPause.
        subtitleView.setOnTouchListener(this);
        // Reopens the player stopped before preparation in onPause. The flag is cleared first so
        // that stopPlayer works normally again.
        if (restartOnResume) {
            AppLogger.info("onResume with player re-initialization");
            restartOnResume = false;
            openPlayer();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Any scrolling in a track list restarts the auto-hide timer, so the menus stay open while
        // used.
        scheduleAutoHide();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scheduleAutoHide();
    }

    /**
     * Finds and styles the selection panel views. In active mode the selection button starts
     * selected and unclickable, and both bars are hidden until the prepared event decides which
     * menus have tracks. audioBar and subtitleBar are looked up only in active mode, and are only
     * touched behind the same check.
     */
    @Override
    protected void initExtraViews() {
        extraButton = (ImageButton) findViewById(R.id.rw_selection);
        extraButton.setVisibility(View.VISIBLE);
        if (AppEnvironment.getInstance().active) {
            extraButton.setSelected(true);
            extraButton.setClickable(false);

            audioBar = findViewById(R.id.rw_player_controls_lang_bar);
            subtitleBar = findViewById(R.id.rw_player_controls_subtitle_bar);

            audioBar.setVisibility(View.GONE);
            subtitleBar.setVisibility(View.GONE);
        }
        selectionControl = findViewById(R.id.rw_selection_control);
        audioList = (ListView) findViewById(R.id.rw_languages_list);
        subtitleList = (ListView) findViewById(R.id.rw_subtitles_list);
        subtitleView = (TextView) findViewById(R.id.rw_subtitle_view);
        // The light font is applied before the subtitle view's typeface is captured.
        FontUtils.applyFont(subtitleView, ServerConfig.lightFontFile);
        if (subtitleView != null) {
            subtitleTypeface = subtitleView.getTypeface();
        }
        audioTitle = (TextView) findViewById(R.id.rw_player_controls_lang_title);
        subtitleTitle = (TextView) findViewById(R.id.rw_player_controls_subtitle_title);
        FontUtils.applyFont(audioTitle, ServerConfig.regularFontFile);
        FontUtils.applyFont(subtitleTitle, ServerConfig.regularFontFile);

        audioTitle.setBackgroundColor(getResources().getColor(R.color.rw_video_lang_title_background));
        subtitleTitle.setBackgroundColor(getResources().getColor(R.color.rw_video_lang_title_background));

        audioTitle.setTextColor(getResources().getColor(R.color.rw_video_text_color));
        subtitleTitle.setTextColor(getResources().getColor(R.color.rw_video_text_color));

        int langBGColor = getResources().getColor(R.color.rw_video_lang_background);
        audioList.setBackgroundColor(langBGColor);
        subtitleList.setBackgroundColor(langBGColor);
        // Tints the panel corner images to match the list and volume backgrounds.
        ThemeUtils.tintImage((ImageView) findViewById(R.id.rw_video_lang_corner), langBGColor);
        ThemeUtils.tintImage((ImageView) findViewById(R.id.rw_video_volume_corner), getResources().getColor(R.color.rw_player_volume_controls_background));

    }

    /**
     * Returns false without a token, and openPlayer then reports a data format error. Otherwise it
     * points both engine endpoints at the server URL plus "/dcf", sets the data source, and
     * registers this activity for engine events. Preparation starts only when not paused.
     */
    @Override
    protected boolean startPlayer() {
        if (TextUtils.isEmpty(movieToken)) {
            return false;
        }
        movieServer = movieServer + "/dcf";
        mediaPlayer.setEndpointConfig(movieServer, movieServer);

        mediaPlayer.setDataSource(movieTicket, MEDIA_TYPE, movieToken + "16_38_0000", CONTENT_LANGUAGE, CONTENT_LOCALE);
        ((MediaPlayer) mediaPlayer).addObserver(this);
        if (!paused) {
            getPlaybackState().currentState = AnalyticsEvent.PREPARING;
            try {
                AppLogger.info("Starting player preparing: mMediaPlayer.prepareAsync()");
                // Exceptions from prepareAsync are logged and swallowed, so the method still
                // returns true.
                mediaPlayer.prepareAsync();
            } catch(Exception e) {
                AppLogger.debug("Some troubles in Async preparation!");
            }
        }

        return true;
    }

    /**
     * Does nothing while an engine exists. Without a token it takes the license route, which calls
     * back here. With a token it creates the engine, showing any creation error as a message and
     * stopping there. Then it attaches the surface, sizes the subtitles, shows the loading overlay
     * and starts the player.
     */
    @Override
    protected void openPlayer() {
        if (mediaPlayer != null) {
            return;
        }
        if (movieToken == null) {
            loadTokenAndOpenPlayer();
        } else {
            try {
                AppLogger.info("Creating new media player");
                mediaPlayer = createMediaPlayer();
                AppLogger.info("DPS Media Player version " + mediaPlayer.getVersion());
            } catch (Exception e) {
                String error = CommonErrors.getExceptionStringForId(getResources(), e.getMessage());
                showMessage(error);
                AppLogger.info(e, error);
                return;
            }

            AppLogger.info("Adding listener to player");
            AppLogger.info("Setting player surface");
            // The surface holder must already hold a valid surface at this point.
            mediaPlayer.setSurface(surfaceHolder.getSurface());

            resizeSubtitleView();
            getPlaybackState().currentState = AnalyticsEvent.PREPARING;
            surfaceView.setKeepScreenOn(true);
            setProgressOverlayVisible(true);
            // The loading progress is set to -1 before any buffering percentage arrives.
            setLoadingProgress(-1);
            // If the start fails, the overlay and keep-screen-on set above are undone.
            if (!startPlayer()) {
                setProgressOverlayVisible(false);
                surfaceView.setKeepScreenOn(false);
                AppLogger.error("Couldn't recognize source from movie.list file: " + movieToken);
                showMessage("data format error:: " + movieToken);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.info("surfaceDestroyed");
        super.surfaceDestroyed(holder);
        // Once the surface is gone, onResume no longer reopens the player, and stopPlayer calls
        // reach the base class again.
        restartOnResume = false;
    }

    /**
     * Starts the engine and the auto-hide timer. The first start posts the heartbeat at once.
     * Later starts report RESUMED and post the heartbeat after one interval. Does nothing without
     * an engine.
     */
    @Override
    protected void playNow() {
        if (isPlayerReady()) {
            AppLogger.debug("\u25BA Starting playback by calling mMediaPlayer.start()");
            mediaPlayer.start();
            scheduleAutoHide();
            if (firstStart) {
                firstStart = false;
                if (heartbeatRunnable != null) {
                    mainHandler.post(heartbeatRunnable);
                }
            } else {
                AnalyticsTracker.reportPlayerState(AnalyticsEvent.RESUMED, movieId, getPositionSeconds());
                if (heartbeatRunnable != null) {
                    mainHandler.postDelayed(heartbeatRunnable, AppEnvironment.getInstance().configuration.playerHeartbeatDuration * 1000);
                }
            }
        }
    }

    /**
     * Acts only while playing. PAUSED is reported only when keepAlive is set, and the heartbeat
     * stops until playNow posts it again.
     */
    @Override
    protected void pausePlayer() {
        if (isPlayerReady() && isPlaying()) {
            AppLogger.debug("|| Pausing playback by calling mMediaPlayer.pause()");
            mediaPlayer.pause();
            if (keepAlive) {
                AnalyticsTracker.reportPlayerState(AnalyticsEvent.PAUSED, movieId, getPositionSeconds());
            }
            if (heartbeatRunnable != null) {
                mainHandler.removeCallbacks(heartbeatRunnable);
            }
        }
    }

    /**
     * Receives engine events as Message objects and ignores any other data. Each event is handled
     * on the UI thread through runOnUiThread. what is captured in a final local so that the
     * Runnable can read it.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof Message)) {
            return;
        }

        final Message message = (Message) data;
        final int what = message.what;
        // Position updates arrive continuously, so they are the only event not logged.
        if (2007 != what) {
            // log every event except frame position updates
            AppLogger.debug("event: " + what);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case 2002: // EVENT_PLAYBACK_PLAY
                        AppLogger.debug("!!! EVENT_PLAYBACK_PLAY callback from engine");

                        // Playback started: hide the overlay, dim the system UI and start the
                        // progress updates.
                        setProgressOverlayVisible(false);
                        surfaceView.setKeepScreenOn(true);
                        backgroundView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        mainHandler.post(progressRunnable);
                        break;

                    case 2001: // EVENT_PLAYBACK_PAUSE
                        AppLogger.debug("!!! EVENT_PLAYBACK_PAUSE callback from engine");

                        // Paused: let the screen sleep, refresh the icon and stop the progress
                        // updates.
                        surfaceView.setKeepScreenOn(false);
                        updatePlayPauseIcon();
                        mainHandler.removeCallbacks(progressRunnable);
                        break;

                    case 2003: // EVENT_PLAYBACK_STOP
                        AppLogger.debug("!!! EVENT_PLAYBACK_STOP callback from engine");
                        // Both repeating runnables stop on every STOP event.
                        if (heartbeatRunnable != null) {
                            mainHandler.removeCallbacks(heartbeatRunnable);
                        }
                        mainHandler.removeCallbacks(progressRunnable);

                        // This STOP follows an end-of-stream event. If this is an episode and more
                        // are queued, the next one is loaded; otherwise the activity finishes with
                        // RESULT_OK.
                        if (playbackCompleted) {
                            playbackCompleted = false;
                            if (isEpisode && !AppEnvironment.getInstance().getMediaList().isEmpty()) {
                                setProgressOverlayVisible(true);
                                stopPlayer(true);

                                setupNextEpisodeIfAny();
                            } else {
                                setResult(RESULT_OK, new Intent());

                                stopPlayer(true);
                                finish();
                            }
                        } else {
                            // A STOP without a preceding end-of-stream event only reports STOPPED.
                            AnalyticsTracker.reportPlayerState(AnalyticsEvent.STOPPED, movieId, getPositionSeconds());
                        }
                        break;

                    case 2004: // EVENT_PLAYBACK_EOS
                        AppLogger.debug("!!! EVENT_PLAYBACK_EOS callback from engine");
                        AnalyticsTracker.reportPlayerState(AnalyticsEvent.COMPLETE, movieId, getPositionSeconds());
                        // Finishing is left to the STOP event that follows.
                        playbackCompleted = true;
                        break;

                    case 2013: // EVENT_PLAYBACK_PREPARED
                        AppLogger.info("!!! EVENT_PLAYBACK_PREPARED ");
                        // On prepare, both menus are rebuilt, panel visibility is set, the saved
                        // position is restored, playback starts or stays paused, and saved track
                        // choices are reapplied.
                        audioTitle.setText(getResources().getString(R.string.rw_audio_title));
                        subtitleTitle.setText(getResources().getString(R.string.rw_subtitles_title));
                        generateAudioTrackList();

                        generateSubtitleTrackList();
                        if (AppEnvironment.getInstance().active) {
                            // The audio bar is shown only with more than one audio track. The
                            // subtitle bar is shown when its menu has entries, which means at
                            // least "Off" plus one track. Example: one audio track and no
                            // subtitles lock the button selected and set noTracksAvailable.
                            if ((audioAdapter != null && audioAdapter.getCount() > 1) ||
                                    (subtitleAdapter != null && subtitleAdapter.getCount() > 0)) {
                                extraButton.setSelected(false);
                                extraButton.setClickable(true);
                                noTracksAvailable = false;
                                if (audioAdapter != null && audioAdapter.getCount() > 1) {
                                    audioBar.setVisibility(View.VISIBLE);
                                } else {
                                    audioBar.setVisibility(View.GONE);
                                }
                                if (subtitleAdapter != null && subtitleAdapter.getCount() > 0) {
                                    subtitleBar.setVisibility(View.VISIBLE);
                                } else {
                                    subtitleBar.setVisibility(View.GONE);
                                }
                            } else {
                                extraButton.setSelected(true);
                                extraButton.setClickable(false);
                                noTracksAvailable = true;
                            }
                        }

                        // The state is set before the seek, because playAt skips the seek unless
                        // getPlaybackState().isPrepared() holds.
                        getPlaybackState().currentState = AnalyticsEvent.PREPARED;
                        if (getPlaybackState().position > 0) {
                            playAt(getPlaybackState().position);
                        }
                        // Playback stays paused, with controls shown, when the user paused, a
                        // dialog is open, entertainment is off, or a PA or service announcement is
                        // active. Otherwise it starts unless the previous state was PAUSED.
                        if (paused || isDialogShown() || !AppEnvironment.getInstance().entertainmentOn ||
                                PaStatus.getInstance().isPaActive() ||
                                PaStatus.getInstance().isServiceActive()) {
                            getPlaybackState().currentState = AnalyticsEvent.PAUSED;
                            updatePlayPauseIcon();
                            showControls();
                        } else if (getPlaybackState().lastState != AnalyticsEvent.PAUSED) {
                            getPlaybackState().currentState = AnalyticsEvent.PLAYING;
                            AnalyticsTracker.reportPlayerState(AnalyticsEvent.STARTED, movieId, getPositionSeconds());
                            startPlayback();
                        } else {
                            getPlaybackState().currentState = AnalyticsEvent.PAUSED;
                            updatePlayPauseIcon();
                        }
                        resetPlaybackState();

                        // A saved audio track that differs from the engine's is restored by its
                        // menu position from savePosition. Only when no such saved track differs
                        // is the GUI-language position applied.
                        if (getPlaybackState().selectedAudioTrack != mediaPlayer.getCurrentAudioTrack()) {
                            changeAudioTrack(getPlaybackState().selectedAudioTrackIndex);
                        } else if (pendingAudioIndex != NO_TRACK_SELECTED) {
                            changeAudioTrack(pendingAudioIndex);
                        }
                        // The subtitle choice is restored only when the saved engine index differs
                        // from the current one.
                        if (getPlaybackState().selectedSubtitleTrack != mediaPlayer.getCurrentSubtitleTrack()) {
                            changeSubtitleTrack(getPlaybackState().selectedSubtitleTrackIndex);
                        }

                        // changeAudioTrack or changeSubtitleTrack may show the overlay again just
                        // below this; their change events hide it.
                        setProgressOverlayVisible(false);
                        break;

                    case 2007: // playback position update
                        // arg1 carries the engine position. The progress bar updates only while
                        // playing.
                        int eventProgress = message.arg1;

                        if (isPlaying()) {
                            // feed controls video progress
                            updateProgress(eventProgress, true);
                        }
                        // Subtitles are fed only while a subtitle menu position of 0 or more is
                        // recorded.
                        if (positionNotifier != null && getPlaybackState().selectedSubtitleTrackIndex>-1) {
                            positionNotifier.notifyPosition(eventProgress);
                        }
                        break;

                    case 2008: // playback error
                        int code = message.arg1;
                        // The engine error text is extended with message.obj when present, then
                        // the player stops and the activity finishes.
                        String errorMessage = CommonErrors.getDPSErrorStringForId(getResources(), code);
                        if (message.obj != null) {
                            errorMessage += ", " + (String) message.obj;
                        }
                        AppLogger.info("!!! onError!!! " + errorMessage);
                        stopPlayer(false);
                        finish();
                        break;

                    case 2011: // EVENT_VIDEO_SIZE_CHANGED
                        Bundle data = message.getData();
                        int width = data.getInt("EVENT_VIDEO_SIZE_CHANGED_W");
                        int height = data.getInt("EVENT_VIDEO_SIZE_CHANGED_H");

                        AppLogger.info("!!! EVENT_VIDEO_SIZE_CHANGED: " + width + "x" + height);

                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point(0, 0);
                        display.getSize(size);
                        // Fits the video to the display size. The layout is updated only when the
                        // computed size differs, which avoids redundant layout passes.
                        Rect rect = computeVideoRect(size.x, size.y, width, height);
                        ViewGroup.LayoutParams p = surfaceView.getLayoutParams();
                        if (p.width != rect.width() || p.height != rect.height()) {
                            p.width = rect.width();
                            p.height = rect.height();
                            surfaceView.setLayoutParams(p);
                        }
                        break;
                    case 2009: // engine error
                        int errorCode = message.arg1;
                        // Engine errors are looked up in a separate table from playback errors,
                        // but end the same way.
                        AppLogger.info("!!! onError!!! " + CommonErrors.getDPCErrorStringForId(getResources(), errorCode));
                        stopPlayer(false);
                        finish();
                        break;

                    case 2012: // EVENT_STARTED_BUFFERING
                        AppLogger.info("!!! EVENT_STARTED_BUFFERING!!!");
                        // The overlay shown here is hidden by the finished-buffering event.
                        setProgressOverlayVisible(true);
                        break;

                    case 2014: { // EVENT_PROGRESSED_BUFFERING
                        Bundle dataProgress = message.getData();
                        final int progress = dataProgress.getInt("EVENT_PROGRESSED_BUFFERING_PERCENTS");
                        AppLogger.info("!!! EVENT_PROGRESSED_BUFFERING!!! progress = "+progress);

                        // This code already runs on the UI thread, so runOnUiThread runs the
                        // update at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingProgress(progress);
                            }
                        });
                        break;
                    }
                    case 2015: // EVENT_FINISHED_BUFFERING
                        AppLogger.info("!!! EVENT_FINISHED_BUFFERING!!! progress = 100%");
                        // Each completed buffering period is reported once, when it ends.
                        AnalyticsTracker.reportPlayerState(AnalyticsEvent.BUFFERING, movieId, getPositionSeconds());
                        setProgressOverlayVisible(false);
                        break;
                    case 2016: // EVENT_VIDEO_LEVEL_INFO
                        int rate = message.arg1;
                        int levelWidth = message.arg2;
                        // obj must be an Integer here, or the cast fails. The values are only
                        // logged.
                        int levelHeight = (Integer) message.obj;
                        AppLogger.info("!!! EVENT_VIDEO_LEVEL_INFO to rate[" + rate + "] width[" + levelWidth + "] height[" + levelHeight + "]");
                        break;

                    case 2010: // EVENT_PLAYBACK_WARNING
                        AppLogger.info("!!! EVENT_PLAYBACK_WARNING = " + message.arg1);
                        break;

                    case 2005: // EVENT_PLAYBACK_AUDIO_CHANGED
                        AppLogger.info("!!! EVENT_PLAYBACK_AUDIO_CHANGED with index[" + message.arg1 + "]" + isPlaying());
                        // Redraws the menu so the highlighted row matches the engine, and hides
                        // the overlay from changeAudioTrack.
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                        setProgressOverlayVisible(false);
                        break;
                    case 2006: // EVENT_PLAYBACK_SUBTITLE_CHANGED
                        AppLogger.info("!!! EVENT_PLAYBACK_SUBTITLE_CHANGED with index[" + message.arg1 + "]" + isPlaying());
                        if (subtitleAdapter != null) {
                            subtitleAdapter.notifyDataSetChanged();
                        }
                        setProgressOverlayVisible(false);
                        // When subtitles are turned off, the queued and shown text is dropped so
                        // no stale line stays on screen.
                        if (subtitleDisplay != null && getPlaybackState().selectedSubtitleTrack == NO_TRACK_SELECTED) {
                            subtitleDisplay.clearSubtitle();
                        }
                        break;
                    case 2017: // subtitle text
                        String subtitleText = (String) message.obj;
                        int subtitleStart = message.arg1;
                        int subtitleDuration= message.arg2;
                        // Html.fromHtml does not treat plain newlines as breaks, so they become
                        // <br /> tags before display.
                        subtitleText = subtitleText.replace("\n", "<br />");
                        if (subtitleDisplay != null) {
                            subtitleDisplay.queueSubtitle(subtitleText, subtitleStart, subtitleDuration);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged was called first, so each
     * notification sets the flag.
     */
    private class PositionNotifier extends Observable {
        void notifyPosition(int position) {
            setChanged();
            notifyObservers(position);
        }
    }

    /**
     * Unboxes the Integer position that PositionNotifier sends.
     */
    private abstract class PositionObserver implements Observer {
        @Override
        public void update(Observable observable, Object o) {
                onPositionChanged((Integer)o);
        }
        public abstract void onPositionChanged(int position);
    }

    /**
     * Keeps two subtitle slots. The current slot is shown while the position is inside its range,
     * and the pending slot holds the latest text from the engine. Example: current "A" covers
     * 1000-3000 and pending "B" covers 3500-5000. At 2000, "A" is shown. At 3200, "B" becomes
     * current and the view is cleared. At 3600, "B" is shown.
     */
    private class SubtitleDisplay extends PositionObserver {
        String currentText;
        String pendingText;
        int currentStart;
        int pendingStart;
        int currentEnd;
        int pendingEnd;

        /**
         * Zeroing both ranges lets the next queued subtitle become current immediately.
         */
        void clearSubtitle() {
            pendingText = "";
            currentText = "";
            pendingStart = 0;
            currentStart = 0;
            pendingEnd = 0;
            currentEnd = 0;
            DivXPlayerActivity.this.subtitleView.setText("");
        }

        @Override
        public void onPositionChanged(int position) {
            // The range is inclusive at both ends. Empty current text shows nothing.
            if (position >= currentStart && position <= currentEnd ) {
                DivXPlayerActivity.this.subtitleView.setText(TextUtils.isEmpty(currentText) ? "" : Html.fromHtml(currentText));
            } else {
                //activate pending subtitle
                currentText = pendingText;
                // When no new text was queued, the pending slot still equals the current one, so
                // the view is simply cleared at every update outside the range.
                currentStart = pendingStart;
                currentEnd = pendingEnd;
                DivXPlayerActivity.this.subtitleView.setText("");
            }
        }

        /**
         * Stores the text as pending, ending at start plus duration, for example start 12000 with
         * duration 2500 ends at 14500. When both current bounds are 0, the text becomes current
         * directly.
         */
        void queueSubtitle(String text, int start, int duration) {
            //queue subtitle,
            pendingText = text;
            pendingStart = start;
            pendingEnd = pendingStart+duration;
            if (currentStart == 0 && currentEnd == 0) {
                // we either just started playback, or we haven't received any subtitles until now.
                currentText = pendingText;
                currentStart = pendingStart;
                currentEnd = pendingEnd;
            }
            //leave subtitle for rendering when is time for it
        }
    }

    /**
     * Feeds the audio menu straight from audioTracks. Item ids are list positions.
     */
    private class AudioTrackAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        AudioTrackAdapter(Activity parent) {
            inflater = parent.getLayoutInflater();
        }

        public CharSequence getTrackTitle(int trackNum) {
            return (audioTracks != null) ? audioTracks.get(trackNum).title : null;
        }

        @Override
        public int getCount() {
            return (audioTracks != null) ? audioTracks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getTrackTitle(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Highlights the row whose engine index is the engine's current audio track, and needs a
         * live engine for that. The separator is hidden under the selected row, under the row just
         * above it, and under the last row. Example: with three rows and row 1 selected, no
         * separator shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (convertView == null) {
                // Recycled rows are reused; only new rows are inflated.
                itemView = inflater.inflate(R.layout.rw_item_dropdown_menu_list, parent, false);
            }

            VideoLangModel currentElement = audioTracks.get(position);
            VideoLangModel nextElement = null;
            if (position + 1 < audioTracks.size()) {
                nextElement = audioTracks.get(position + 1);
            }

            CharSequence trk = currentElement.title;
            if (trk != null) {
                int currentIndex = mediaPlayer.getCurrentAudioTrack();

                TextView titleView = (TextView) itemView.findViewById(R.id.rw_menu_item_title);
                FontUtils.applyFont(titleView, ServerConfig.regularFontFile);
                titleView.setTextColor(currentIndex == currentElement.index ? getResources().getColor(R.color.rw_video_lang_text_color_selected) : getResources().getColor(R.color.rw_video_lang_text_color_normal));
                titleView.setText(trk);
                AppLogger.info("init audio view with calling mMediaPlayer.getCurrentAudioTrack()");

                int itemColor = getResources().getColor(R.color.rw_video_lang_item_selected);
                itemView.setBackgroundColor(currentIndex == currentElement.index ? itemColor : (getResources().getColor(android.R.color.transparent)));
                View separator = itemView.findViewById(R.id.rw_menu_item_separator);
                separator.setBackgroundColor(getResources().getColor(R.color.rw_video_lang_divider_color));
                boolean useDefaultVisibilityState = currentIndex != currentElement.index && (nextElement == null || currentIndex != nextElement.index) && position != getCount() - 1;
                separator.setVisibility(useDefaultVisibilityState ? View.VISIBLE : View.GONE);
            }
            return itemView;
        }
    }

    /**
     * Same as AudioTrackAdapter, but for the subtitle menu. The "Off" row is highlighted when
     * getCurrentSubtitleTrack() returns NO_TRACK_SELECTED.
     */
    private class SubtitleTrackAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        SubtitleTrackAdapter(Activity parent) {
            inflater = parent.getLayoutInflater();
        }

        public CharSequence getTrackTitle(int trackNum) {
            return (subtitleTracks != null) ? subtitleTracks.get(trackNum).title : null;
        }

        @Override
        public int getCount() {
            return (subtitleTracks != null) ? subtitleTracks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getTrackTitle(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.rw_item_dropdown_menu_list, parent, false);
            }

            VideoLangModel currentElement = subtitleTracks.get(position);
            VideoLangModel nextElement = null;
            if (position + 1 < subtitleTracks.size()) {
                nextElement = subtitleTracks.get(position + 1);
            }


            CharSequence trk = currentElement.title;
            if (trk != null) {
                int subtitleTrack = mediaPlayer.getCurrentSubtitleTrack();

                TextView titleView = (TextView) itemView.findViewById(R.id.rw_menu_item_title);
                FontUtils.applyFont(titleView, ServerConfig.regularFontFile);
                titleView.setTextColor(subtitleTrack == currentElement.index ? getResources().getColor(R.color.rw_video_lang_text_color_selected) : getResources().getColor(R.color.rw_video_lang_text_color_normal));
                titleView.setText(trk);
                AppLogger.info("init subtitle view with calling mMediaPlayer.getCurrentSubtitleTrack()");

                int itemColor = getResources().getColor(R.color.rw_video_lang_item_selected);
                itemView.setBackgroundColor(subtitleTrack == currentElement.index ? itemColor : (getResources().getColor(android.R.color.transparent)));
                View separator = itemView.findViewById(R.id.rw_menu_item_separator);
                separator.setBackgroundColor(getResources().getColor(R.color.rw_video_lang_divider_color));
                boolean useDefaultVisibilityState = subtitleTrack != currentElement.index && (nextElement == null || subtitleTrack != nextElement.index) && position != getCount() - 1;
                separator.setVisibility(useDefaultVisibilityState ? View.VISIBLE : View.GONE);
            }
            return itemView;
        }
    }



    /*
     * Release current mMediaPlayer and data source reference, stopping playback
     */
    @Override
    protected void releasePlayer() {
        // The heartbeat is always removed. With an engine present, the credentials are cleared so
        // the next openPlayer requests a fresh license, and STOPPED is reported at the last
        // position. The observer is detached before release, then the field is nulled so
        // isPlayerReady turns false.
        if (heartbeatRunnable != null) {
            mainHandler.removeCallbacks(heartbeatRunnable);
        }
        if (isPlayerReady()) {
            movieToken = null;
            movieServer = null;
            movieTicket = null;
            AnalyticsTracker.reportPlayerState(AnalyticsEvent.STOPPED, movieId, getPositionSeconds());

            AppLogger.debug("Releasing player by calling removeListener, release methods");

            ((MediaPlayer) mediaPlayer).deleteObserver(this);
            AppLogger.debug("After deleteObserver");

            mediaPlayer.release();
            AppLogger.debug("After release");
            mediaPlayer = null;
        }
    }

    @Override
    protected int getCurrentPosition() {
        // Reads the engine only while prepared. Otherwise, including after release, it returns the
        // last value read.
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            lastPosition = mediaPlayer.getCurrentPosition();
        }
        return lastPosition;
    }

    @Override
    protected int getDuration() {
        // Cached the same way as the position, and reset to 0 by prepareAsset.
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            lastDuration = mediaPlayer.getDuration();
        }
        return lastDuration;
    }

    @Override
    protected boolean isPlayerReady() {
        // True as soon as the engine exists, even before it is prepared.
        return mediaPlayer != null;
    }

    @Override
    protected boolean isPlaying() {
        // Requires a prepared state before asking the engine.
        return getPlaybackState().isPrepared() && isPlayerReady() && mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
