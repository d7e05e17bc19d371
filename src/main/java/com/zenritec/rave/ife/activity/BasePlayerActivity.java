/*
 * Runs a full-screen video player screen whose playback engine comes from subclasses through
 * abstract hooks; it reads the movie extras, builds the overlay controls and maps touches, seek
 * bars and lifecycle events onto those hooks. The surface callbacks and the activity lifecycle
 * meet through the paused, destroyLater and surfaceReadyPending flags. The player is opened only
 * once the surface exists and the activity is resumed, and it is stopped only once the surface is
 * gone and the activity is paused. Seeks, auto-hide, progress refresh and volume holding all run
 * as runnables on one shared main-thread handler. A per-movie VideoPlaybackState carries position,
 * current and last state, and the pause reasons (user, announcement, decompression) across pause
 * and resume.
 */
package com.zenritec.rave.ife.activity;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ife.common.util.time.TimeFormatter;
import com.shared.core.util.view.TintHelper;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.dialog.MessageDialog;
import com.zenritec.rave.ife.dialogs.PlaybackDialog;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.models.VideoPlaybackState;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

import timber.log.Timber;

/**
 * Registers itself as the surface callback and as the touch, click, item-click and seek-bar
 * listener for its own views. Subclasses provide the player through the abstract hooks below.
 */
public abstract class BasePlayerActivity extends MainActivity2 implements SurfaceHolder.Callback,
        View.OnTouchListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    protected static final String TAG = BasePlayerActivity.class.getSimpleName();
    // Used to delay hiding of UI elements
    protected static final Handler mainHandler = new Handler();
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * Read from the intent in onCreate. It is also the key that getPlaybackState and stopPlayer
     * use for the stored playback state, so it must be set before the first getPlaybackState call.
     */
    String movieId;

    /**
     * Appears in the log and in the message shown when SourceCheckTask reports an unrecognised
     * source.
     */
    String movieToken;

    String movieTicket;

    String movieServer;

    boolean isProtected;
    // Whether this movie is actually a film trailer
    boolean isTrailer;

    /**
     * Trailers and episodes both get a fresh, unstored playback state and never save their
     * position on back.
     */
    boolean isEpisode;

    String movieTitle;
    String movieSeason;
    // The relative layout bar at the bottom with player control buttons
    private RelativeLayout bottomBar;
    /**
     * Faded in and out together with bottomBar, but only bottomBar's visibility decides whether
     * the controls count as shown.
     */
    private View topBar;
    /**
     * Its image is switched between the play and pause drawables by updatePlayPauseIcon.
     */
    ImageButton pauseButton;
    ImageButton rewButton;
    ImageButton volumeButton;
    ImageButton extraButton;
    ImageButton closeButton;
    private TextView currentTimeText;
    private TextView timeTotalText;
    private TextView timeSeparatorText;
    /**
     * Hidden again by resetVolumeControl every time hideRunnable runs.
     */
    View volumeControlView;
    /**
     * updateSeekThumb sets its max to getDuration(), so its progress is in the player's time
     * units.
     */
    private SeekBar progressBar;
    /**
     * onResume sets its max to the music stream's maximum, so its progress maps one-to-one onto
     * stream volume levels.
     */
    private SeekBar volumeBar;
    private TextView titleText;
    // Whether window focus changed since the last onResume
    private boolean resumeFlag = false;
    // Flag to indicate whether onPause has been called
    volatile boolean paused = false;
    // Flag to indicate whether the player stops on onPause or not
    private volatile boolean destroyLater = false;
    // Keep a reference to the last source verification task
    SourceCheckTask sourceTask;

    /**
     * Target of the next seekRunnable. While a seek is pending, rewind subtracts from this instead
     * of the player position, so repeated taps accumulate.
     */
    private int pendingSeekPosition;
    // Whether the window currently has focus
    private boolean windowFocused;
    // Whether we have changed focus to another window
    private boolean focusLost;
    /**
     * Set by startPlayback when the window lacks focus. The next focus gain calls playNow, and
     * onPause drops the request.
     */
    private boolean resumePending;
    // Indicates whether we are in animation state
    private boolean controlsAnimating;
    /**
     * True from the first seekTo until seekRunnable runs. Along with userSeeking, it stops
     * periodic progress updates from moving the thumb back to the player position.
     */
    private boolean seekPending;

    /**
     * True while a finger drags the progress bar. It is cleared on release, when a message is
     * shown, and when an announcement or decompression starts.
     */
    private boolean userSeeking;
    private boolean dialogActive;

    /**
     * Set to false in onBackPressed just before the default back handling runs.
     */
    boolean keepAlive = true;
    // Whether playback was paused by the user
    private boolean pausedFlag;
    /**
     * Loading overlay that holds progressText and downloadProgressText.
     */
    private View progressLayout;
    private TextView downloadProgressText;
    private TextView progressText;
    /**
     * Each knob is its own mutate()d copy of the same drawable, so the tint on the pressed copy
     * does not leak into the normal one through shared drawable state.
     */
    private Drawable volumeThumbNormal;
    private Drawable volumeThumbPressed;
    private Drawable progressThumbNormal;
    private Drawable progressThumbPressed;
    /**
     * Button bounds are captured in parent coordinates on ACTION_DOWN, so onTouch can ignore an
     * ACTION_UP that lands outside the button.
     */
    private Rect rewRect;
    private Rect pauseRect;
    private Rect closeRect;
    View backgroundView;
    /**
     * All four runnables are created in initRunnables during onCreate and are posted on
     * mainHandler.
     */
    Runnable hideRunnable;
    Runnable seekRunnable;
    Runnable progressRunnable;
    Runnable volumeSyncRunnable;
    /**
     * Created lazily; read it through getPlaybackState so that it is never null.
     */
    VideoPlaybackState playbackState;

    /**
     * Called once the video surface has been created.
     */
    protected abstract void openPlayer();

    /*
     * ========================================................................... INITIALIZATION
     * ========================================...........................................
     */
    private void initViews() {
        // Finds every view of the player layout, applies the regular font and video text colour to
        // each text view, and themes both seek bars. It must run after setContentView.
        // bindControlListeners and unbindControlListeners later assume none of these fields is
        // null.
        progressLayout = findViewById(R.id.rw_progress_layout);
        downloadProgressText = (TextView) findViewById(R.id.rw_download_progress_text);
        FontUtils.applyFont(downloadProgressText, ServerConfig.regularFontFile);
        downloadProgressText.setTextColor(getResources().getColor(R.color.rw_video_text_color));
        progressText = (TextView) findViewById(R.id.rw_progress_text);
        FontUtils.applyFont(progressText, ServerConfig.regularFontFile);
        progressText.setTextColor(getResources().getColor(R.color.rw_video_text_color));
        backgroundView = findViewById(R.id.rw_backgroundArea);

        surfaceView = (SurfaceView) findViewById(R.id.rw_surfaceview);
        surfaceHolder = surfaceView.getHolder();
        // Registers this activity for surface events, which drive openPlayer and stopPlayer
        // through surfaceCreated and surfaceDestroyed.
        surfaceHolder.addCallback(this);
        bottomBar = (RelativeLayout) findViewById(R.id.rw_bottom_bar);
        topBar = findViewById(R.id.rw_top_bar);
        pauseButton = (ImageButton) findViewById(R.id.rw_pause);
        pauseButton.requestFocus();
        rewButton = (ImageButton) findViewById(R.id.rw_rew);
        volumeButton = (ImageButton) findViewById(R.id.rw_volume);
        closeButton = (ImageButton) findViewById(R.id.rw_close);
        volumeControlView = findViewById(R.id.rw_volume_control);

        int progressColor = getResources().getColor(R.color.rw_video_progress_active);
        int progressBackgroundColor = getResources()
                .getColor(R.color.rw_video_volume_progress_background);
        int progressActiveColor = getResources().getColor(R.color.rw_video_progress_background);
        volumeBar = (SeekBar) findViewById(R.id.rw_volume_bar);
        volumeBar.setProgressDrawable(ThemeUtils.createProgressDrawable(getApplicationContext(),
                progressBackgroundColor, progressColor));
        volumeBar.setIndeterminateDrawable(ThemeUtils.createProgressDrawable(getApplicationContext(),
                progressBackgroundColor, progressColor));
        // Both knobs load the same resource. Without mutate() they would share constant state, and
        // TintHelper.setTint on the pressed knob would tint the normal one too.
        volumeThumbNormal = ResourcesCompat.getDrawable(getResources(),
                R.drawable.rw_slider_knob, null);
        volumeThumbNormal = volumeThumbNormal.mutate();
        volumeThumbPressed = ResourcesCompat.getDrawable(getResources(),
                R.drawable.rw_slider_knob, null);
        volumeThumbPressed = volumeThumbPressed.mutate();
        TintHelper.setTint(volumeThumbPressed,
                getResources().getColor(R.color.rw_thumb_color));
        volumeBar.setThumb(volumeThumbNormal);
        volumeBar.setThumbOffset(getResources().getDimensionPixelSize(
                R.dimen.rw_volume_seek_bar_thumb_offset));
        progressBar = (SeekBar) findViewById(R.id.rw_mediacontroller_progress);
        progressBar.setProgressDrawable(ThemeUtils.createProgressDrawable(getApplicationContext(),
                progressActiveColor, progressColor));
        progressBar.setIndeterminateDrawable(ThemeUtils.createProgressDrawable(
                getApplicationContext(), progressActiveColor, progressColor));
        progressThumbNormal = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob,
                null);
        progressThumbNormal = progressThumbNormal.mutate();
        progressThumbPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob,
                null);
        progressThumbPressed = progressThumbPressed.mutate();
        TintHelper.setTint(progressThumbPressed,
                getResources().getColor(R.color.rw_thumb_color));
        progressBar.setThumb(progressThumbNormal);
        // Starts at zero; updateSeekThumb recomputes it for every position.
        progressBar.setThumbOffset(0);

        timeTotalText = (TextView) findViewById(R.id.rw_time);
        FontUtils.applyFont(timeTotalText, ServerConfig.regularFontFile);
        timeTotalText.setTextColor(getResources().getColor(R.color.rw_video_text_color));
        currentTimeText = (TextView) findViewById(R.id.rw_time_current);
        FontUtils.applyFont(currentTimeText, ServerConfig.regularFontFile);
        currentTimeText.setTextColor(getResources().getColor(R.color.rw_video_text_color));
        timeSeparatorText = (TextView) findViewById(R.id.rw_time_separator);
        FontUtils.applyFont(timeSeparatorText, ServerConfig.regularFontFile);
        timeSeparatorText.setTextColor(getResources().getColor(R.color.rw_video_text_color));

        titleText = (TextView) findViewById(R.id.rw_title);
        FontUtils.applyFont(titleText, ServerConfig.regularFontFile);
        titleText.setTextColor(getResources().getColor(R.color.rw_video_text_color));

        // Subclass views are initialised last, so they can rely on all the base views above.
        initExtraViews();
    }

    /**
     * Subclass hook called at the end of initViews, once all base views are available.
     */
    protected abstract void initExtraViews();

    /**
     * The play icon stands for a paused player; updatePlayPauseIcon chooses between these two
     * helpers.
     */
    private void showPlayIcon() {
        pauseButton.setImageResource(R.drawable.rw_video_player_play);
    }

    private void showPauseIcon() {
        pauseButton.setImageResource(R.drawable.rw_video_player_pause);
    }

    /**
     * Called from onResume. It attaches this activity to the background, bars, close button and
     * volume panel. The progress bar gets a listener that consumes every touch, so it cannot be
     * dragged before the source is prepared. The player buttons and seek-bar listeners are
     * attached only through bindPlayerControls.
     */
    private void bindControlListeners() {
        closeButton.setOnTouchListener(this);
        backgroundView.setOnTouchListener(this);
        bottomBar.setOnClickListener(this);
        bottomBar.setOnTouchListener(this);
        topBar.setOnClickListener(this);
        topBar.setOnTouchListener(this);
        volumeControlView.setOnTouchListener(this);
        // Block touches on the progress bar until the player controls are bound
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Bind player controls only when media source is prepared
        if (getPlaybackState().isPrepared()) {
            // Otherwise the controls stay disabled until resetPlaybackState calls
            // bindPlayerControls.
            bindPlayerControls();
        }
    }

    /**
     * Called first in onPause, so no touch, click or seek event reaches the activity while it is
     * paused. onResume attaches them again.
     */
    private void unbindControlListeners() {
        backgroundView.setOnTouchListener(null);
        bottomBar.setOnClickListener(null);
        bottomBar.setOnTouchListener(null);
        topBar.setOnClickListener(null);
        topBar.setOnTouchListener(null);
        volumeControlView.setOnTouchListener(null);

        pauseButton.setOnTouchListener(null);
        rewButton.setOnTouchListener(null);
        volumeButton.setOnClickListener(null);
        closeButton.setOnTouchListener(null);

        volumeBar.setOnSeekBarChangeListener(null);

        progressBar.setOnSeekBarChangeListener(null);

        progressBar.setOnTouchListener(null);

        volumeBar.setOnTouchListener(null);
    }

    /**
     * Pauses the player if it is playing, updates the play/pause icon and hides the progress
     * overlay.
     */
    private void pauseAndShowControls() {
        // seekTo calls this so the player is paused before seekRunnable moves it. If the player is
        // not playing, nothing changes.
        if (isPlaying()) {
            pausePlayer();
            updatePlayPauseIcon();
            setProgressOverlayVisible(false);
        }
    }

    /**
     * Every caller here checks isPlaying() first: pauseAndShowControls, pauseByUser and onPause.
     */
    protected abstract void pausePlayer();

    /**
     * Performs fade on the provided views
     *
     * @param view
     *         The view to fade
     * @param fadeIn
     *         Select fade orientation
     */
    private void fadeView(final View view, final boolean fadeIn) {
        // A fade-in makes the view visible before animating from alpha 0, so it can be seen during
        // the animation. A fade-out leaves it visible until the end and then sets GONE, which is
        // what keeps it hidden once the animation no longer applies.
        Animation a = new AlphaAnimation(fadeIn ? 0f : 1f, fadeIn ? 1f : 0f);
        if (fadeIn) {
            view.setVisibility(View.VISIBLE);
        }
        // Half-second fade with no repeat. Input is blocked for this long after hideRunnable
        // starts a fade-out.
        a.setDuration(500);
        a.setRepeatCount(0);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation ended) {
                // Cleared at the end of either kind of fade, so onClick and onTouch accept input
                // again.
                controlsAnimating = false;
                if (!fadeIn) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not used
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Not used
            }
        });
        // Stops any fade still running on this view before the new one starts.
        view.clearAnimation();
        view.startAnimation(a);
    }

    // Shows the loading text without a progress value
    private void showLoading() {
        // Shows the same label as setLoadingProgress(-1), with no number. The null checks skip the
        // views if they were not found.
        if (progressText != null) {
            progressText.setText(getResources().getString(R.string.rw_loading));
            if (downloadProgressText != null) {
                downloadProgressText.setText("");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this has to stay ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.rw_activity_video_player);

        // All extras are read before anything calls getPlaybackState. The state is cached on first
        // use, and an earlier call would key it on a null movie id.
        movieId = getIntent().getStringExtra("KEY_INTENT_MOVIE_ID");
        movieToken = getIntent().getStringExtra("KEY_INTENT_MOVIE_TOKEN");
        movieTicket = getIntent().getStringExtra("KEY_INTENT_MOVIE_TICKET");
        movieServer = getIntent().getStringExtra("KEY_INTENT_MOVIE_SERVER");
        isProtected = getIntent().getBooleanExtra("KEY_INTENT_IS_PROTECTED", false);
        isTrailer = getIntent().getBooleanExtra("KEY_INTENT_IS_TRAILER", false);
        isEpisode = getIntent().getBooleanExtra("KEY_INTENT_IS_EPISODE", false);
        movieSeason = getIntent().getStringExtra("KEY_INTENT_MOVIE_SEASON");
        movieTitle = getIntent().getStringExtra("KEY_INTENT_MOVIE_TITLE");
        String episodeName = getIntent().getStringExtra("KEY_INTENT_MOVIE_EPISODE");

        // initViews must run before setTitleText, which writes into titleText. initRunnables must
        // run before onStart, which posts volumeSyncRunnable.
        initViews();
        setTitleText(movieTitle, episodeName, movieSeason);
        initRunnables();
    }

    /**
     * Called only with window focus: directly from startPlayback, or from onWindowFocusChanged for
     * a deferred start.
     */
    protected abstract void playNow();

    /**
     * Clears the user-pause flag, then starts playback or defers it until focus returns. For
     * example, on the first onResume resumeFlag is still false, so windowFocused is false. The
     * start is then deferred, and playNow runs on the first onWindowFocusChanged(true).
     */
    void startPlayback() {
        pausedFlag = false;
        if (windowFocused) {
            playNow();
        } else {
            resumePending = true;
        }
    }

    /**
     * Set when the surface is created while paused; the next onResume clears it and calls
     * openPlayer.
     */
    private boolean surfaceReadyPending;

    /**
     * The play icon is shown when the state is paused now, or when lastState is PAUSED, which
     * onPause records and onResume keeps until the source is prepared. The log line mentions
     * isPlaying, but the decision does not use it.
     */
    void updatePlayPauseIcon() {
        Timber.d("checking playerIsPlaying in updatePlayPauseIcon = " + isPlaying());
        if (getPlaybackState().isPaused() || getPlaybackState().lastState == AnalyticsEvent.PAUSED) {
            showPlayIcon();
        } else {
            showPauseIcon();
        }
    }

    /**
     * Enables the player controls that bindControlListeners holds back until the source is
     * prepared. It also clears lastState so that onResume does not act on it again.
     */
    void resetPlaybackState() {
        bindPlayerControls();
        getPlaybackState().lastState = AnalyticsEvent.UNDEFINED;
    }

    /**
     * Replaces the progress bar's touch-blocking listener with one that swaps the knob image. That
     * listener consumes the touch only while playback is blocked.
     */
    protected void bindPlayerControls() {
        pauseButton.setOnTouchListener(this);
        rewButton.setOnTouchListener(this);
        volumeButton.setOnClickListener(this);
        volumeBar.setOnSeekBarChangeListener(this);
        progressBar.setOnSeekBarChangeListener(this);

        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.rw_mediacontroller_progress) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            progressBar.setThumb(progressThumbPressed);
                            // The knob drawable changed, so its offset is recomputed for the
                            // current position.
                            updateSeekThumb(getCurrentPosition());
                            break;
                        case MotionEvent.ACTION_UP:
                            progressBar.setThumb(progressThumbNormal);
                            updateSeekThumb(getCurrentPosition());
                            break;

                    }
                }

                // Returning true consumes the touch, so the seek bar does not move while a dialog,
                // deactivation screen, announcement or decompression is shown, or while entertainment
                // is off. The thumb image still changes.
                return isDialogShown() || !AppEnvironment.getInstance().entertainmentOn
                        || PaStatus.getInstance().isPaActive() || PaStatus.getInstance().isServiceActive()
                        || isDeactivationShown();
            }

        });

        // Swaps the volume knob on press and release. It copies the outgoing knob's bounds onto
        // the incoming one, so the knob is drawn where it was instead of at empty bounds.
        volumeBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.rw_volume_bar) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Rect vb = volumeThumbNormal.getBounds();
                            volumeBar.setThumb(volumeThumbPressed);
                            volumeBar.setThumbOffset(getResources().getDimensionPixelSize(
                                    R.dimen.rw_volume_seek_bar_thumb_offset));
                            volumeThumbPressed.setBounds(vb);
                            break;
                        case MotionEvent.ACTION_UP:
                            Rect pb = volumeThumbPressed.getBounds();
                            volumeBar.setThumb(volumeThumbNormal);
                            volumeBar.setThumbOffset(getResources().getDimensionPixelSize(
                                    R.dimen.rw_volume_seek_bar_thumb_offset));
                            volumeThumbNormal.setBounds(pb);
                            break;
                    }
                }
                // Uses the same blocking rule as the progress bar: a dialog, announcement,
                // decompression or deactivation screen, or entertainment being off.
                return isDialogShown() || !AppEnvironment.getInstance().entertainmentOn
                        || PaStatus.getInstance().isPaActive() || PaStatus.getInstance().isServiceActive()
                        || isDeactivationShown();
            }

        });
    }

    protected void initRunnables() {
        volumeSyncRunnable = new Runnable() {
            @Override
            public void run() {
                // Every 500 ms, compares the music stream volume with the bar. On a mismatch it
                // sets the stored musicVolume level again, so volume changes made outside this
                // screen are reverted while it is started.
                if (AppEnvironment.getInstance().getAudioManager()
                        .getStreamVolume(AudioManager.STREAM_MUSIC) != volumeBar.getProgress()) {
                    // applyVolume posts this runnable again itself after resetting the volume.
                    mainHandler.removeCallbacks(volumeSyncRunnable);
                    applyVolume(AppEnvironment.getInstance().musicVolume, true);
                }
                mainHandler.postDelayed(volumeSyncRunnable, 500);
            }
        };

        // Resets the volume panel and calls onControlsHidden even when the controls are already
        // hidden. It fades only when they are visible, and sets controlsAnimating so input is
        // ignored until the fade-out ends.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                resetVolumeControl();
                onControlsHidden();
                if (isControlsVisible()) {
                    controlsAnimating = true;
                    fadeView(bottomBar, false);
                    fadeView(topBar, false);
                }
            }
        };

        // Clears seekPending first, so progress updates resume even when the seek is dropped. When
        // blocked, the player stays paused where seekTo left it. After playAt, a playing player
        // only restarts the hide timer. Otherwise the controls are shown and playback restarts
        // unless the user had paused.
        seekRunnable = new Runnable() {
            @Override
            public void run() {
                seekPending = false;
                if (!isPlayerReady() || !AppEnvironment.getInstance().entertainmentOn
                        || PaStatus.getInstance().isPaActive()
                        || PaStatus.getInstance().isServiceActive() || isDialogShown()) {
                    return;
                }
                playAt(pendingSeekPosition);
                if (isPlaying()) {
                    scheduleAutoHide();
                } else {
                    showControls();
                    if (!pausedFlag) {
                        startPlayback();
                    }
                    updatePlayPauseIcon();
                }
            }
        };

        // Reposts itself every second only while the player is ready and the source is prepared.
        // Once either check fails the loop ends and must be posted again to restart.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlayerReady() && getPlaybackState().isPrepared()) {
                    updateProgress(getCurrentPosition(), true);
                    mainHandler.postDelayed(progressRunnable, 1000);
                }
            }
        };
    }

    /**
     * Trailers and episodes get a new state object. A movie reuses the one AppEnvironment stores
     * under its id, so its position and flags outlive this activity until stopPlayer(true) removes
     * it.
     */
    protected VideoPlaybackState getPlaybackState() {

        if (playbackState == null) {
            playbackState = isTrailer || isEpisode ? new VideoPlaybackState(movieId) : AppEnvironment.getInstance().getVideoPlaybackState(movieId);

        }
        return playbackState;
    }

    /**
     * Hook run by hideRunnable before the fade-out, whether or not the controls are visible.
     */
    protected void onControlsHidden() {
    }

    /**
     * Deselects the volume button and hides its panel; called on every auto-hide.
     */
    protected void resetVolumeControl() {
        volumeButton.setSelected(false);
        volumeControlView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Resets both states on the possibly shared stored object, so a later player for the same
        // movie does not find a lastState of PLAYING and resume on its own in onResume.
        Timber.d("onDestroy");
        getPlaybackState().currentState = AnalyticsEvent.UNDEFINED;
        getPlaybackState().lastState = AnalyticsEvent.UNDEFINED;
        super.onDestroy();
    }

    /**
     * Only movies go through onBackPressed here; trailers and episodes skip this call there.
     */
    protected void savePosition() {
        getPlaybackState().position = getCurrentPosition();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("onPause, destroyInOnPaused = " + destroyLater);
        unbindControlListeners();
        paused = true;
        resumePending = false;

        if (destroyLater) {
            stopPlayer(false);
            Timber.d("stopPlayer called in onPause method in BasePlayerActivity");
            destroyLater = false;
        } else {
            // Just pause playback save state
            if (isPlayerReady()) {
                savePosition();
                if (isPlaying()) {
                    getPlaybackState().lastState = AnalyticsEvent.PLAYING;
                    getPlaybackState().currentState = AnalyticsEvent.PAUSED;
                    pausePlayer();
                    // The lifecycle pause is not a user pause, so a later seek may restart
                    // playback.
                    pausedFlag = false;

                } else if (getPlaybackState().pausedByPa || getPlaybackState().pausedByDecompression) {
                    getPlaybackState().lastState = AnalyticsEvent.PLAYING;
                } else if (getPlaybackState().isPaused()) {
                    getPlaybackState().lastState = AnalyticsEvent.PAUSED;
                }
            }
            resumeFlag = false;
        }
    }

    /**
     * Every auto-hide waits HIDE_DELAY_MS (5 s) and replaces any hide already pending.
     */
    void scheduleAutoHide() {
        scheduleHide(HIDE_DELAY_MS);
    }

    /**
     * Fades the bars in only when they are hidden. It always restarts the 5 s hide timer, so
     * repeated calls keep the controls up.
     */
    void showControls() {
        if (!isControlsVisible()) {
            updatePlayPauseIcon();
            fadeView(bottomBar, true);
            fadeView(topBar, true);
            controlsAnimating = false;
        }
        scheduleAutoHide();
    }

    /**
     * Removes only this instance's pending hideRunnable.
     */
    protected void cancelHide() {
        mainHandler.removeCallbacks(hideRunnable);
    }

    @Override
    public void onMessageShown() {
        super.onMessageShown();
        userSeeking = false;
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            updateProgress(getCurrentPosition(), true);
        }
    }

    /**
     * Fits the video to the screen while keeping its aspect ratio, anchored at the top-left. For a
     * 2000x1000 screen (aspect 2.0) and a 1600x900 video (1.78), the screen is wider, so right =
     * 1600*1000/900 + 0.5 = 1778, giving 1778x1000. For a 1920x1200 screen and a 1920x1080 video,
     * bottom = 1080, giving 1920x1080. With imageHeight 0 the image aspect is infinite, so the
     * else branch runs and bottom becomes 0.
     */
    protected Rect computeVideoRect(int screenWidth, int screenHeight, int imageWidth,
                                    int imageHeight) {
        Rect rect = new Rect(0, 0, screenWidth, screenHeight);
        Timber.d("Screen = " + screenWidth + " x " + screenHeight);
        double screenAspect = (double) screenWidth / (double) screenHeight;
        double imageAspect = (double) imageWidth / (double) imageHeight;

        if ((screenAspect > imageAspect)) {
            // Screen is wider than image
            rect.right = (int) ((double) imageWidth * ((double) screenHeight / (double) imageHeight) + 0.5);
        } else {
            rect.bottom = (int) ((double) imageHeight * ((double) screenWidth / (double) imageWidth) + 0.5);
        }
        Timber.d("Screen, resized to correct aspect ratio = " + rect.width() + " x "
                + rect.height());
        return rect;
    }

    /*
     * ========================================................................... MEDIA CONTROL
     * ========================================...........................................
     */
    protected abstract void playAt(int position);

    /**
     * With correctScale true it does nothing while the user drags or a seek is pending, so the
     * thumb is not pulled back. seekTo passes false to show its target at once. The bar max is the
     * duration, set just before by updateSeekThumb, and progress gets a small linear correction.
     * With duration 100000, curPos 50000 and an offset resource of 4: corr = 0.003 - 0.004*0.5 =
     * 0.001, so progress = 50100.
     */
    void updateProgress(int curPos, boolean correctScale) {
        if (isPlayerReady()
                && (!correctScale || !(userSeeking || seekPending))) {

            int duration = getDuration();

            // Update the progress bar/thumb position
            if (this.progressBar != null && duration > 0) {
                updateSeekThumb(curPos);
                float relProgress = (float) curPos / (float) duration;
                int relOffset = getResources().getInteger(R.integer.rw_video_progress_bar_offset);
                float corrRelProgress = 0.003f - (relOffset * 0.001f * relProgress);

                int progress = (int) (curPos + (duration) * corrRelProgress);
                progressBar.setProgress(progress);
            }

            // Update the duration/curtime strings in the UI
            updateTimeLabels(curPos);
        }
    }

    /**
     * Clamps the target to 1..duration, so a rewind from 5000 to -5000 becomes 1; with duration 0
     * the result is 0. It shows the target at once, pauses, and debounces. Each call made while a
     * seek is pending removes and reposts seekRunnable SEEK_WAIT_MS later, so rapid taps collapse
     * into a single playAt of the last target.
     */
    private void seekTo(int position) {
        Timber.d("SEEK TO: " + position);
        cancelHide();
        position = Math.min(Math.max(position, 1), getDuration());
        updateProgress(position, false);
        pauseAndShowControls();
        pendingSeekPosition = position;
        if (seekPending) {
            // Already seeking schedule seek to this position later
            Timber.d("Already seeking, seek to " + position + " later.");
            showControls();
            mainHandler.removeCallbacks(seekRunnable);
            mainHandler.postDelayed(seekRunnable, SEEK_WAIT_MS);
        } else {
            Timber.d("Seek to position in ms: " + position);
            // Schedule seek runnable to ensure that seeking doesn't
            // happen too often
            seekPending = true;
            mainHandler.postDelayed(seekRunnable, SEEK_WAIT_MS);
        }
    }

    /**
     * Debounce delay in milliseconds between the last seek request and the actual playAt.
     */
    private static final int SEEK_WAIT_MS = 1000;
    private static final int HIDE_DELAY_MS = 5000;

    /**
     * Sets the bar max to the duration and shifts the knob offset linearly from zeroOffset to
     * zeroOffset + thumbRange across the track. For example, with progress 25000 of 100000, a
     * range of 40 px and a start of 10 px, the offset is 0.25*40 + 10 = 20. It does nothing while
     * the duration is 0 or below.
     */
    private void updateSeekThumb(int progress) {
        int maxValue = getDuration();

        if (progressBar != null && maxValue > 0) {
            if (progressBar.getMax() != maxValue) {
                progressBar.setMax(maxValue);
            }

            int zeroOffset = getResources().getDimensionPixelSize(R.dimen.rw_video_thumb_start_offset);
            float thumbRange = getResources().getDimensionPixelSize(
                    R.dimen.rw_video_thumb_additional_offset);
            progressBar.setThumbOffset((int) ((float) progress / maxValue * thumbRange) + zeroOffset);
        }
    }

    /**
     * Formats the position in the same units as getDuration. The separator is shown only once the
     * total has been written.
     */
    private void updateTimeLabels(int progress) {
        if (timeTotalText != null) {
            timeTotalText.setText(TimeFormatter.format(getDuration()));
            timeSeparatorText.setVisibility(View.VISIBLE);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(TimeFormatter.format(progress));
        }
    }

    /**
     * Cancels first, so at most one hide is pending. A delay of 0 posts the hide for the next loop
     * turn instead of running it inline.
     */
    private void scheduleHide(int delayMs) {
        cancelHide();
        if (delayMs == 0) {
            mainHandler.post(hideRunnable);
        } else {
            mainHandler.postDelayed(hideRunnable, delayMs);
        }
    }

    @Override
    public void onDialogPositive(DialogFragment dialog) {
        super.onDialogPositive(dialog);
        if (dialog instanceof MessageDialog) {
            finish();
        } else if (dialog instanceof PlaybackDialog) {
            onBackPressed();
        }
    }

    /**
     * Bolds everything up to the episode name, including the " - " separator. For "Film", season
     * "2" and episode "Pilot" the text is "Film: 2 - Pilot" with end 10, so "Film: 2 - " is bold.
     * Without an episode the whole text is bold, and with all parts empty the text and span are
     * empty.
     */
    void setTitleText(String movieTitle, String episodeName, String seasonNumber) {

        StringBuilder title = new StringBuilder();
        int end = 0;
        if (!TextUtils.isEmpty(movieTitle)) {
            title.append(movieTitle);
            end = title.length();
        }

        if (!TextUtils.isEmpty(seasonNumber)) {
            title.append(": ").append(seasonNumber);
            end = title.length();
        }

        if (!TextUtils.isEmpty(episodeName)) {
            title.append(" - ");
            end = title.length();
            title.append(episodeName);
        }

        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        builder.setSpan(styleSpan, 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        titleText.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * With useDefaultText true the number is set to 0; otherwise only the loading label shows,
     * with a blank number. Hiding uses INVISIBLE, so the layout keeps its space.
     */
    void setProgressOverlay(boolean visible, boolean useDefaultText) {
        if (progressLayout != null) {
            if (useDefaultText) {
                setLoadingProgress(0);
            } else {
                showLoading();
            }
            progressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns true when the subclass handled the click; otherwise onClick passes it to the
     * superclass.
     */
    protected abstract boolean onControlClick(View v);

    @SuppressLint("SetTextI18n")
    void setLoadingProgress(int progress) {
        if (progressText != null) {
            if (progress < 0) {
                progressText.setText(getResources().getString(R.string.rw_loading));
                if (downloadProgressText != null) {
                    downloadProgressText.setText("");
                }
            } else {
                progressText.setText(getResources().getString(R.string.rw_loading));
                if (downloadProgressText != null) {
                    downloadProgressText.setText(Integer.toString(progress));
                }
            }
        }
    }

    @Override
    public void onDialogNegative(DialogFragment dialog) {
        super.onDialogNegative(dialog);
        if (dialog instanceof PlaybackDialog) {
            dialog.dismiss();
            // Resume from where we were before
            dialogActive = false;
            if (isPlayerReady() && getPlaybackState().isPrepared() && AppEnvironment.getInstance().entertainmentOn
                    && !PaStatus.getInstance().isPaActive() && !PaStatus.getInstance().isServiceActive()) {
                getPlaybackState().currentState = AnalyticsEvent.PLAYING;
                startPlayback();
                updatePlayPauseIcon();
            }
        }
    }

    /**
     * Always uses the numbered variant, so a freshly shown overlay reads 0 until
     * setLoadingProgress changes it.
     */
    void setProgressOverlayVisible(boolean visible) {
        setProgressOverlay(visible, true);
    }

    /**
     * Only the bottom bar is checked; the top bar is assumed to fade with it.
     */
    private boolean isControlsVisible() {
        return bottomBar != null && bottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Writes the stream volume only when it differs, with the flag that suppresses the feedback
     * sound and vibration. It reads the stream back into the bar if asked, and always schedules a
     * volume sync check 500 ms later.
     */
    private void applyVolume(int newValue, boolean updateSeekBar) {
        AudioManager audioManager = AppEnvironment.getInstance().getAudioManager();
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != newValue) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newValue,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        if (updateSeekBar) {
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        mainHandler.postDelayed(volumeSyncRunnable, 500);
    }

    /**
     * @return Whether the media source was recognized
     */
    protected abstract boolean startPlayer();

    /**
     * Hides the controls at once, releases the player and marks the state STOPPED. finished true
     * also drops the stored state for this movie, so its next playback starts fresh. Screen-on is
     * released last.
     */
    protected void stopPlayer(boolean finished) {

        Timber.d("*** stopPlayer ***       onFinish = " + finished);
        scheduleHide(0);
        releasePlayer();
        getPlaybackState().currentState = AnalyticsEvent.STOPPED;
        updatePlayPauseIcon();

        if (finished) {
            AppEnvironment.getInstance().removeVideoPlaybackState(movieId);
        }
        surfaceView.setKeepScreenOn(false);
    }

    /**
     * Checks the media source off the main thread. onPreExecute keeps the screen on and shows the
     * overlay with a blank number. On failure, onPostExecute hides the overlay and shows an error
     * message; on success the overlay stays for the subclass to manage. After a cancel, AsyncTask
     * calls onCancelled instead of onPostExecute.
     */
    protected class SourceCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... parms) {
            return startPlayer();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            surfaceView.setKeepScreenOn(true);
            setProgressOverlayVisible(true);
            setLoadingProgress(-1);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                setProgressOverlayVisible(false);
                surfaceView.setKeepScreenOn(false);
                Timber.e("Couldn't recognize source from movie.list file: " + movieToken);
                showMessage("data format error:: " + movieToken);
            }
        }
    }

    @Override
    public void updatePublicAnnouncementState(boolean animate) {
        super.updatePublicAnnouncementState(animate);
        if (PaStatus.getInstance().isPaActive()) {
            if (isDialogShown()) {
                PlaybackDialog playbackDialog = findFragment(PlaybackDialog.class);
                if (playbackDialog != null && playbackDialog.getDialog() != null) {
                    playbackDialog.getDialog().hide();
                }
            }
            pauseByUser();

            if (!getPlaybackState().pausedByUser) {
                getPlaybackState().pausedByPa = true;
            }

            userSeeking = false;
            if (isPlayerReady() && getPlaybackState().isPrepared()) {
                updateProgress(getCurrentPosition(), true);
            }
        } else {
            if (isDialogShown()) {
                PlaybackDialog playbackDialog = findFragment(PlaybackDialog.class);
                if (playbackDialog != null && playbackDialog.getDialog() != null) {
                    playbackDialog.getDialog().show();
                }
            } else {
                // Auto-resume playback?
                if (getPlaybackState().isPrepared() && getPlaybackState().pausedByPa
                        && !getPlaybackState().pausedByDecompression) {
                    resumeByUser();
                }
            }
            // Always cleared when the announcement ends, whether or not playback resumed.
            getPlaybackState().pausedByPa = false;
            updatePlayPauseIcon();
        }
    }

    @Override
    public void updateDecompressionState(boolean animate) {
        super.updateDecompressionState(animate);
        if (PaStatus.getInstance().isServiceActive()) {
            if (isDialogShown()) {
                PlaybackDialog playbackDialog = findFragment(PlaybackDialog.class);
                if (playbackDialog != null && playbackDialog.getDialog() != null) {
                    playbackDialog.getDialog().hide();
                }
            }
            pauseByUser();
            if (!getPlaybackState().pausedByUser) {
                getPlaybackState().pausedByDecompression = true;
            }
            userSeeking = false;
            if (isPlayerReady() && getPlaybackState().isPrepared()) {
                updateProgress(getCurrentPosition(), true);
            }
        } else {
            if (isDialogShown()) {
                PlaybackDialog playbackDialog = findFragment(PlaybackDialog.class);
                if (playbackDialog != null && playbackDialog.getDialog() != null) {
                    playbackDialog.getDialog().show();
                }
            } else {
                // Auto-resume playback?
                if (getPlaybackState().isPrepared() && getPlaybackState().pausedByDecompression
                        && !getPlaybackState().pausedByPa) {
                    resumeByUser();
                }
            }
            getPlaybackState().pausedByDecompression = false;
            updatePlayPauseIcon();
        }
    }

    @Override
    protected boolean isAudioPlaying() {
        return true;
    }

    /**
     * Called by stopPlayer after the controls are hidden and before the state becomes STOPPED.
     */
    protected abstract void releasePlayer();

    @Override
    public void onBackPressed() {
        Timber.d("onBackPressed");
        if (canExitApp()) {
            AppEnvironment.getInstance().getMediaList().clear();
            // Trailers and episodes don't save their position
            if (!isTrailer && !isEpisode) {
                savePosition();
            }
            keepAlive = false;
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (!controlsAnimating) {
            cancelHide();
            boolean wasPlaying = isPlaying();

            if (!this.onControlClick(v)) {
                super.onClick(v);
            }

            if (wasPlaying) {
                scheduleAutoHide();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // seek to selected minute
        seekTo(Integer.parseInt(view.getTag().toString()) * 60 * 1000);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.rw_mediacontroller_progress) {
            if (!getPlaybackState().isPrepared()) {
                getPlaybackState().position = progress;
            } else if (fromUser) {
                cancelHide();
                updateTimeLabels(progress);
            }
        } else if (seekBar.getId() == R.id.rw_volume_bar && fromUser) {
            mainHandler.removeCallbacks(volumeSyncRunnable);
            cancelHide();
            AppEnvironment.getInstance().musicVolume = progress;
            applyVolume(AppEnvironment.getInstance().musicVolume, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        windowFocused = resumeFlag && !focusLost;
        resumeFlag = false;

        bindControlListeners();

        volumeBar.setMax(AppEnvironment.getInstance().getAudioManager()
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(AppEnvironment.getInstance().musicVolume);

        paused = false;
        if (surfaceReadyPending) {
            surfaceReadyPending = false;
            openPlayer();
        }
        if (isPlayerReady() && !isDialogShown()) {
            // Resumes only what was playing at onPause, and only with entertainment on and no
            // announcement or decompression active.
            if (getPlaybackState().lastState == AnalyticsEvent.PLAYING
                    && AppEnvironment.getInstance().entertainmentOn
                    && !PaStatus.getInstance().isPaActive() && !PaStatus.getInstance().isServiceActive()) {
                getPlaybackState().currentState = AnalyticsEvent.PLAYING;
                startPlayback();
                updatePlayPauseIcon();
            }
        }
        if (getPlaybackState().isPrepared()) {
            getPlaybackState().lastState = AnalyticsEvent.UNDEFINED;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Save the volume on start
        AppEnvironment.getInstance().musicVolume = AppEnvironment.getInstance().getAudioManager()
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // Starts the polling loop that holds the stream volume at musicVolume.
        mainHandler.postDelayed(volumeSyncRunnable, 500);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        showControls();
        if (seekBar.getId() == R.id.rw_mediacontroller_progress) {
            userSeeking = true;
        }
    }

    @Override
    protected void onStop() {
        mainHandler.removeCallbacks(volumeSyncRunnable);
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.rw_mediacontroller_progress) {
            userSeeking = false;
            if (!getPlaybackState().isPrepared()) {
                return;
            }
            seekTo((int) ((long) getDuration() * seekBar.getProgress() / seekBar.getMax()));
        } else if (seekBar.getId() == R.id.rw_volume_bar) {
            AppEnvironment.getInstance().musicVolume = volumeBar.getProgress();
            applyVolume(AppEnvironment.getInstance().musicVolume, false);
        }
        scheduleAutoHide();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        if (!controlsAnimating) {
            cancelHide();

            if (v.getId() == R.id.rw_rew) {
                // rewind
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        rewRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        if (rewRect != null
                                && !rewRect.contains(
                                v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            scheduleAutoHide();
                            return true;
                        }
                        if (seekPending) {
                            // Chains from the pending target, so two quick taps from 60000 reach
                            // 50000 and then 40000 before any seek runs.
                            seekTo(pendingSeekPosition - 10000);
                        } else {
                            seekTo(getCurrentPosition() - 10000);
                        }
                        return true;
                    default:
                        return false;
                }
            } else if (v.getId() == R.id.rw_pause) {
                // pause/resume
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        pauseRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        if (pauseRect != null
                                && !pauseRect.contains(
                                v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            scheduleAutoHide();
                            return true;
                        }
                        togglePlayPause();
                        return true;
                    default:
                        return false;

                }
            } else if (v.getId() == R.id.rw_close) {
                // close button
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        closeRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        if (closeRect != null
                                && !closeRect.contains(
                                v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            scheduleAutoHide();
                            return true;
                        }
                        // Only close when the player is ready
                        if (isPlayerReady()) {
                            onBackPressed();
                        }
                        return true;
                    default:
                        return false;
                }
            } else if (v.getId() == R.id.rw_volume_control) {
                // using the volume control view
                scheduleAutoHide();
                return true;
            } else if (v.getId() == R.id.rw_backgroundArea
                    || v.getId() == R.id.rw_subtitle_view) {
                // clicking on background view or subtitle (e.g. to toggle controls visibility)
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_OUTSIDE:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (isControlsVisible()) {
                            // A tap with controls visible hides them on the next loop turn;
                            // otherwise it shows them.
                            scheduleHide(0);
                        } else {
                            showControls();
                        }
                        return true;
                    default:
                        break;
                }
            }
            // Other views and events are left unconsumed for default handling.
            return false;
        }
        return true;
    }

    /**
     * @return Whether the player is in a state that supports some actions e.g. pause/stop
     */
    protected abstract boolean isPlayerReady();

    /**
     * @return Whether the player is currently playing
     */
    protected abstract boolean isPlaying();

    /**
     * Only works once the source is prepared. pausedByUser is set after the pause or resume, and
     * the announcement and decompression handlers read it to decide whether to resume.
     */
    private void togglePlayPause() {
        if (getPlaybackState().isPrepared()) {
            if (isPlaying()) {
                pauseByUser();
                getPlaybackState().pausedByUser = true;
            } else {
                resumeByUser();
                getPlaybackState().pausedByUser = false;
            }
        }
    }

    /**
     * Shared by the user toggle and the announcement and decompression handlers. It sets
     * pausedFlag, so a later seek does not restart playback, and it updates the icon even when
     * nothing was playing.
     */
    private void pauseByUser() {
        if (getPlaybackState().isPrepared()) {
            if (isPlaying()) {
                pausePlayer();
                getPlaybackState().currentState = AnalyticsEvent.PAUSED;
                pausedFlag = true;
            }
            updatePlayPauseIcon();
        }
    }

    /**
     * Restarts playback when the player is not playing, and also while an announcement or
     * decompression flag is set, even if isPlaying reports true.
     */
    private void resumeByUser() {
        Timber.d("handlePlayClick called");
        if (getPlaybackState().isPrepared()) {
            if (!isPlaying() || getPlaybackState().pausedByPa || getPlaybackState().pausedByDecompression) {
                Timber.d("handlePlayClick will resume player soon");
                startPlayback();
                getPlaybackState().currentState = AnalyticsEvent.PLAYING;
            }
            Timber.d("handlePlayClick will update play/pause button soon");
            pausedFlag = false;
            updatePlayPauseIcon();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Mark that we have focus changed so that player can be resumed later
        resumeFlag = true;
        if (!hasFocus) {
            focusLost = true;
            windowFocused = false;
        } else if (!windowFocused) {
            windowFocused = true;
            focusLost = false;
            if (resumePending) {
                playNow();
            }
            resumePending = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.d("surfaceChanged, holder=" + holder + ", format=" + format + ", width=" + width
                + ", height=" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.d("surfaceCreated, holder=" + holder);
        if (destroyLater || paused) {
            Timber.w("WARNING: Ignoring surfaceCreated call: destroyLater = " + destroyLater
                    + ", isPaused = " + paused);

            // Remember that the surface became ready while paused
            if (paused) {
                surfaceReadyPending = true;
            }
            return;
        }
        openPlayer();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Timber.d("surfaceDestroyed, holder=" + holder);
        cancelSourceTask();
        if (!paused) {
            Timber.w("WARNING: Delaying destruction of the media player until onPause is called");
            destroyLater = true;
        } else {
            Timber.d("stopPlayer called in surfaceDestroyed method");
            stopPlayer(false);
        }
    }

    /**
     * Only a RUNNING task is cancelled; a pending or finished one is left alone. cancel(true) may
     * interrupt the worker thread.
     */
    private void cancelSourceTask() {
        if (sourceTask != null && sourceTask.getStatus() == AsyncTask.Status.RUNNING) {
            sourceTask.cancel(true);
        }
    }

    /**
     * Used as the progress bar max and as the seek clamp; while it is 0, updateProgress and
     * updateSeekThumb leave the bar alone.
     */
    protected abstract int getDuration();

    /**
     * Must use the same units as getDuration, since both feed the same bar, labels and seek
     * arithmetic.
     */
    protected abstract int getCurrentPosition();


}
