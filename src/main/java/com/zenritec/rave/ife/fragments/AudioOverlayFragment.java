/*
 * Adds seek, volume, repeat and shuffle controls plus elapsed and remaining time labels on top of
 * the player in AudioPlayerFragment, reading the shared AudioPlaybackState through
 * getPlaybackState(). onPostProgress refreshes the labels and then calls updateSeekBar. A drag
 * sets the local seeking flag and state.isSeeking, which keeps updateSeekBar from moving the bar;
 * release sends seekTo to AudioPlayerService. Volume is held in AppEnvironment.musicVolume, and a
 * Handler task, created in onCreate, started in onStart and removed in onStop, re-applies it every
 * 500 ms. Listeners are attached in onResume and detached in onPause, so callbacks arrive only
 * while the fragment is resumed.
 */
package com.zenritec.rave.ife.fragments;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import logging.core.AppLogger;
import com.shared.core.util.view.TintHelper;
import com.ife.common.util.time.TimeFormatter;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.KeyboardUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

/**
 * Both bars report to the same SeekBar callbacks, which tell them apart by view id.
 */
public class AudioOverlayFragment extends AudioPlayerFragment implements SeekBar.OnSeekBarChangeListener {

    private SeekBar volumeBar;
    private SeekBar seekBar;
    /**
     * Two separately mutated copies of the same knob drawable; only the pressed copy is tinted,
     * and onTouch and showPressedSeekThumb swap them on the seek bar.
     */
    protected Drawable seekThumb;
    protected Drawable seekThumbPressed;
    /**
     * True while the pressed thumb is on the seek bar; showPressedSeekThumb checks it so the swap
     * happens once per drag, and ACTION_UP uses it to pick which drawable to copy bounds from.
     */
    private boolean seekThumbActive;
    private TextView currentTimeView;
    private TextView timeLeftView;
    private ImageView volumeButton;
    private LinearLayout volumeControl;
    private ImageView repeatButton;
    private ImageView shuffleButton;

    private Handler handler;
    private Runnable volumeSyncTask;
    /**
     * Fragment-local drag flag; onSeekComplete copies it into state.isSeeking, so a drag still in
     * progress keeps the bar frozen after a seek finishes.
     */
    private boolean seeking;
    /**
     * Set true by onDetailsHidden and false by onDetailsReset; while true, onTouch reports touches
     * on both bars as consumed.
     */
    private boolean inForeground;

    /**
     * Bounds copied from the outgoing thumb to the incoming one so the swapped knob is drawn at
     * the same place.
     */
    private Rect thumbBounds;

    protected Drawable volumeThumb;
    protected Drawable volumeThumbPressed;
    /**
     * The stream is written only when it differs from the requested volume. Drag callbacks pass
     * updateBar false because the bar already shows the value; the sync task passes true to move
     * the bar back.
     */
    private void setVolume(int volume, boolean updateBar) {
        AudioManager audio = AppEnvironment.getInstance().getAudioManager();
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        if (updateBar) {
            volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        // Every call schedules the sync task 500 ms ahead; the sync task and onProgressChanged
        // remove the pending callback before calling here.
        handler.postDelayed(volumeSyncTask, 500);
    }
    
    /**
     * With closeOnly true an open panel is hidden and a closed one stays closed; other controls
     * use this to dismiss the panel without ever opening it.
     */
    private void toggleVolumePanel(boolean closeOnly) {
        AppLogger.debug("Pressed volume button!");
        if (volumeControl.getVisibility() == View.VISIBLE) {
            volumeControl.setVisibility(View.GONE);
            volumeButton.setSelected(false);
        } else if (closeOnly == false) {
            volumeControl.setVisibility(View.VISIBLE);
            volumeButton.setSelected(true);
        }
    }

    private void createVolumeSyncTask() {
        // The Handler binds to the thread running onCreate, so the task runs there and may touch
        // the volume bar.
        handler = new Handler();
        // Periodically brings the volume bar back in line with the stream volume
        volumeSyncTask = new Runnable() {
            @Override
            public void run() {
                AudioManager audio = AppEnvironment.getInstance().getAudioManager();
                if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volumeBar.getProgress()) {
                    handler.removeCallbacks(volumeSyncTask);
                    // The stored musicVolume wins over outside volume changes. Example: musicVolume
                    // 7 and stream set to 3 elsewhere; the stream is put back to 7 and the bar
                    // shows 7.
                    setVolume(AppEnvironment.getInstance().musicVolume, true);
                }
                // Reschedules itself every 500 ms until onStop removes it.
                handler.postDelayed(volumeSyncTask, 500);
            }
        };
    }


    /**
     * Swaps to the pressed thumb only during a drag and only if it is not already shown, copying
     * the current bounds so the knob does not jump.
     */
    private void showPressedSeekThumb() {
        if ((seeking == true) && (seekThumbActive == false)) {
            thumbBounds = seekThumb.getBounds();
            seekBar.setThumb(seekThumbPressed);
            seekBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_aplayer_thumb_offset));
            seekThumbPressed.setBounds(thumbBounds);
            seekThumbActive = true;
        }
    }

    /**
     * Skipped while state.isSeeking so playback does not overwrite the user's drag, and skipped
     * when duration is 0 or less. Max is set to the duration so progress is in the same units as
     * position. Example: duration 240, position 60 gives max 240 and progress 60, a quarter of the
     * bar.
     */
    private void updateSeekBar() {
        AudioPlaybackState state = getPlaybackState();
        if (state.isSeeking == false) {
            if (seekBar != null) {
                // Both long values are cast to int before being used as bar max and progress.
                int duration = (int) state.getDuration();
                int pos = (int) state.getPosition();

                if (duration > 0) {
                    if (seekBar.getMax() != duration) {
                        seekBar.setMax(duration);
                    }
                    seekBar.setProgress(pos);
                }
            }
        }
    }

    private void toggleShuffle() {
        AppLogger.debug("Pressed shuffle button!");
        // Flips the flag in the shared playback state, then updateShuffleState refreshes the
        // button's selected state and the navigation buttons.
        getPlaybackState().setShuffle(!getPlaybackState().getShuffle());
        updateShuffleState();
    }

    private void updateShuffleState() {
        shuffleButton.setSelected(getPlaybackState().getShuffle());
        updateNavigationButtons();
    }

    /**
     * Cycles off, then repeat track, then repeat list, then off again. Example: repeatTrack true
     * and repeatList false becomes repeatTrack false and repeatList true.
     */
    private void cycleRepeat() {
        AppLogger.debug("Pressed repeat button!");
        AudioPlaybackState state = getPlaybackState();

        if ((state.repeatTrack == false) && (state.repeatList == false)) {
            state.repeatTrack = true;
        }else if ((state.repeatTrack == true) && (state.repeatList == false)) {
            state.repeatTrack = false;
            state.repeatList = true;
        } else {
            state.repeatTrack = false;
            state.repeatList = false;
        }

        updateRepeatState();
    }

    private void updateRepeatState() {
        AudioPlaybackState state = getPlaybackState();
        // The button shows as selected in either repeat mode; the second drawable key picks the
        // track icon for single-track repeat and the album icon otherwise.
        repeatButton.setSelected((state.repeatTrack) || (state.repeatList));

        repeatButton.setImageDrawable(ThemeUtils.createStateDrawable(getContext(),
                        UiResourceKey.AUDIO_OVERLAY_REPEAT_BUTTON,
                        state.repeatTrack ? UiResourceKey.AUDIO_OVERLAY_REPEAT_TRACK_BUTTON : UiResourceKey.AUDIO_OVERLAY_REPEAT_ALBUM_BUTTON)
        );

        updateNavigationButtons();
    }

    @Override
    protected void updateTrackInfo() {
        super.updateTrackInfo();
        // The bar is reset before onPostProgress, which calls updateSeekBar to restore max and
        // progress for the new track.
        seekBar.setProgress(0);
        showPressedSeekThumb();
        onPostProgress();
        updateRepeatState();
        updateShuffleState();
        updateNavigationButtons();
    }

    @Override
    protected void onSeekComplete() {
        // If the user is still dragging, isSeeking stays true and the bar stays frozen; otherwise
        // it is cleared and updateSeekBar follows playback again.
        getPlaybackState().isSeeking = seeking;
    }

    @Override
    protected void onTrackChanged() {
        // Cleared before super.onTrackChanged runs, so nothing it triggers sees a stale seek from
        // the previous track.
        getPlaybackState().isSeeking = false;
        super.onTrackChanged();
    }

    @Override
    public void onDetailsShown() {
        super.onDetailsShown();

        // When PaStatus reports either active state, any drag is abandoned and the labels and bar
        // are redrawn from the playback position.
        if (PaStatus.getInstance().isPaActive() || PaStatus.getInstance().isServiceActive()) {
            getPlaybackState().isSeeking = false;
            seeking = false;
            onPostProgress();
        }
    }

    @Override
    public void onDetailsHidden() {
        super.onDetailsHidden();

        // Unlike onDetailsShown, the seek reset here is unconditional.
        getPlaybackState().isSeeking = false;
        seeking = false;
        onPostProgress();
        inForeground = true;
    }

    @Override
    public void onDetailsReset() {
        // Same reset as onDetailsHidden except that inForeground ends up false, so onTouch no
        // longer consumes bar touches for that reason.
        super.onDetailsHidden();
        getPlaybackState().isSeeking = false;
        seeking = false;
        onPostProgress();
        inForeground = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rw_fragment_audio_player_normal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up and styled only when the base class returned a view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {

            volumeBar = (SeekBar)view.findViewById(R.id.rw_aplayer_volume_bar);
            seekBar = (SeekBar)view.findViewById(R.id.rw_aplayer_seek_progress);

            Drawable drawable = ThemeUtils.createProgressDrawableFromTheme(
                    getContext(),
                    R.color.rw_progress_bar_background,
                    UiResourceKey.COLOR_ACTIVE_ELEMENT);
            seekBar.setProgressDrawable(drawable);
            seekBar.setIndeterminateDrawable(ThemeUtils.createProgressDrawableFromTheme(
                    getContext(),
                    R.color.rw_progress_bar_background,
                    UiResourceKey.COLOR_ACTIVE_ELEMENT));

            // mutate() gives each copy its own drawable state, so tinting the pressed copy leaves
            // the normal one untouched.
            seekThumb = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob, null).mutate();
            seekThumbPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob, null).mutate();
            TintHelper.setTint(seekThumbPressed, getResources().getColor(R.color.rw_thumb_color));
            seekBar.setThumb(seekThumb);
            seekBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_aplayer_thumb_offset));

            currentTimeView = (TextView)view.findViewById(R.id.rw_aplayer_time_current);
            FontUtils.applyFont(currentTimeView, ServerConfig.regularFontFile);

            timeLeftView = (TextView)view.findViewById(R.id.rw_aplayer_time_left);
            FontUtils.applyFont(timeLeftView, ServerConfig.regularFontFile);

            volumeButton = (ImageView)view.findViewById(R.id.rw_aplayer_volume_button);
            repeatButton = (ImageView)view.findViewById(R.id.rw_aplayer_repeat_button);
            shuffleButton = (ImageView)view.findViewById(R.id.rw_aplayer_shuffle_button);
            volumeControl = (LinearLayout)view.findViewById(R.id.rw_aplayer_volume_control);

            final AudioManager audio = AppEnvironment.getInstance().getAudioManager();
            // The bar range equals the stream's maximum index, so bar progress maps one to one
            // onto stream volume; it starts at the stored musicVolume.
            volumeBar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(AppEnvironment.getInstance().musicVolume);

            drawable = ThemeUtils.createProgressDrawableFromTheme(getContext(),
                    R.color.rw_video_volume_progress_background,
                    UiResourceKey.COLOR_ACTIVE_ELEMENT);
            volumeBar.setProgressDrawable(drawable);
            volumeBar.setIndeterminateDrawable(ThemeUtils.createProgressDrawableFromTheme(getContext(),
                    R.color.rw_video_volume_progress_background,
                    UiResourceKey.COLOR_ACTIVE_ELEMENT));

            volumeThumb = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob, null).mutate();
            volumeThumbPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob, null).mutate();
            TintHelper.setTint(volumeThumbPressed, getResources().getColor(R.color.rw_thumb_color));
            volumeBar.setThumb(volumeThumb);
            volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_volume_seek_bar_thumb_offset));

            // hidden until a track duration is known
            currentTimeView.setVisibility(View.GONE);
            timeLeftView.setVisibility(View.GONE);

            // primaryTextColor, secondaryTextColor, titleView, artistView and the playback buttons
            // are inherited and already set up by super.onCreateView.
            primaryTextColor = ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_AUDIO_OVERLAY_PRIMARY_TEXT_COLOR);
            titleView.setTextColor(primaryTextColor);
            currentTimeView.setTextColor(primaryTextColor);
            timeLeftView.setTextColor(primaryTextColor);

            secondaryTextColor = ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_AUDIO_OVERLAY_SECONDARY_TEXT_COLOR);

            artistView.setTextColor(secondaryTextColor);
            ThemeUtils.applyBackground(nextButton, UiResourceKey.AUDIO_OVERLAY_NEXT_BUTTON);
            ThemeUtils.applyBackground(previousButton, UiResourceKey.AUDIO_OVERLAY_PREV_BUTTON);

            playPauseButton.setImageDrawable(ThemeUtils.createStateDrawable(getContext(),
                    UiResourceKey.AUDIO_OVERLAY_PAUSE_BUTTON,
                    UiResourceKey.AUDIO_OVERLAY_PLAY_BUTTON));

            volumeButton.setImageDrawable(ThemeUtils.createStateDrawable(getContext(),
                    UiResourceKey.AUDIO_OVERLAY_VOLUME_BUTTON,
                    UiResourceKey.AUDIO_OVERLAY_VOLUME_ACTIVE_BUTTON));

            repeatButton.setImageDrawable(ThemeUtils.createStateDrawable(getContext(),
                    UiResourceKey.AUDIO_OVERLAY_REPEAT_BUTTON,
                    UiResourceKey.AUDIO_OVERLAY_REPEAT_ALBUM_BUTTON));

            shuffleButton.setImageDrawable(ThemeUtils.createStateDrawable(getContext(),
                    UiResourceKey.AUDIO_OVERLAY_SHUFFLE_BUTTON,
                    UiResourceKey.AUDIO_OVERLAY_SHUFFLE_ACTIVE_BUTTON));

            ImageView volumeCorner = (ImageView)view.findViewById(R.id.rw_aplayer_volume_corner);
            ThemeUtils.tintImage(volumeCorner, getResources().getColor(R.color.rw_player_volume_controls_background));
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handler and task must exist before onStart posts the task and before any volume callback
        // uses the handler.
        createVolumeSyncTask();
    }

    @Override
    protected void loadBackground(View view) {
        ImageView detailsBg = (ImageView)view.findViewById(R.id.rw_details_background);
        ThemeUtils.setupAudioOverlayBg(detailsBg);
        // A clickable root takes touches on the overlay background instead of letting them fall
        // through to views behind it.
        view.setClickable(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadBackground(view);
        // closeButton is assigned only here, after the base view setup, and then given the
        // minimize icon.
        closeButton = (ImageButton)view.findViewById(R.id.rw_details_close_button);
        updateCloseButton();
    }

    @Override
    protected void onPostProgress() {

        AudioPlaybackState state = getPlaybackState();

        // remaining is the time left. Example: duration 300, position 75 leaves 225.
        long duration = state.getDuration();
        long progress = state.getPosition();
        // During a drag the labels follow the bar rather than playback. Example: duration 300, bar
        // max 300 and progress 120 give progress 120 and remaining 180.
        if (state.isSeeking && (seekBar != null)) {
            progress = getPlaybackState().getDuration() * seekBar.getProgress()/seekBar.getMax();
        }
        long remaining = duration - progress;

        String currentTime = TimeFormatter.format(progress * 1000);
        String leftTime = TimeFormatter.format(remaining * 1000L);

        // Only the first character is checked, so a string such as 05:30 becomes 5:30 while 00:45
        // becomes 0:45.
        if ("0".equals(currentTime.substring(0, 1)) == true) {
            currentTime = currentTime.substring(1);
        }
        if ("0".equals(leftTime.substring(0, 1)) == true) {
            leftTime = leftTime.substring(1);
        }

        // Hidden labels mean no known duration; onProgressChanged and onTouch read this visibility
        // to refuse a seek.
        currentTimeView.setVisibility(duration == 0 ? View.GONE : View.VISIBLE);
        timeLeftView.setVisibility(duration == 0 ? View.GONE : View.VISIBLE);
        currentTimeView.setText(currentTime);
        timeLeftView.setText(leftTime);
        updateSeekBar();
    }

    @Override
    protected void updateCloseButton() {
        // Does nothing until onViewCreated has found the button.
        if (closeButton != null) {
            closeButton.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), UiResourceKey.AUDIO_OVERLAY_MINIMIZE_BUTTON));
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // The current stream volume is taken as musicVolume, so a change made while the fragment
        // was stopped is kept instead of reverted by the sync task, which starts 500 ms later.
        AppEnvironment.getInstance().musicVolume = AppEnvironment.getInstance().getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        handler.postDelayed(volumeSyncTask, 500);

        KeyboardUtils.hideKeyboard(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the pending sync so it never runs while the fragment is stopped.
        handler.removeCallbacks(volumeSyncTask);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own ids first; here the volume button toggles the panel and
        // every other click only closes it.
        super.onClick(v);

        switch (v.getId()) {

            case R.id.rw_aplayer_volume_button:
                toggleVolumePanel(false);
                break;

            case R.id.rw_aplayer_repeat_button:
                cycleRepeat();
                toggleVolumePanel(true);
                break;

            case R.id.rw_aplayer_shuffle_button:
                toggleShuffle();
                toggleVolumePanel(true);
                break;

            default:
                toggleVolumePanel(true);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (seekBar.getId() == R.id.rw_aplayer_seek_progress) {
            if (fromUser) {
                // With no known duration the drag is refused: seeking is cleared, isSeeking too
                // when paused, and the bar snaps back to 0.
                if (currentTimeView.getVisibility() == View.GONE) {
                    seeking = false;
                    if (getPlaybackState().isPaused()) {
                        getPlaybackState().isSeeking = false;
                    }
                    // A programmatic setProgress calls back with fromUser false, so this re-entry
                    // does nothing.
                    seekBar.setProgress(0);
                    return;
                }

                AudioPlaybackState state = getPlaybackState();

                // Marks the drag, shows the pressed thumb and redraws the labels from the bar
                // position.
                seeking = true;
                state.isSeeking = true;
                showPressedSeekThumb();
                onPostProgress();
            }

        } else if (seekBar.getId() == R.id.rw_aplayer_volume_bar) {
            if (fromUser) {
                // The pending sync is removed so it cannot revert the slider mid-drag, and
                // musicVolume is updated first so the next sync agrees with the new value.
                handler.removeCallbacks(volumeSyncTask);
                AppEnvironment.getInstance().musicVolume = progress;
                setVolume(AppEnvironment.getInstance().musicVolume, false);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Flags are set as soon as the finger lands, so updateSeekBar stops moving the bar before
        // the first progress change.
        if (seekBar.getId() == R.id.rw_aplayer_seek_progress) {
            AudioPlaybackState state = getPlaybackState();

            seeking = true;
            state.isSeeking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.rw_aplayer_seek_progress) {
            // The seek target is scaled from the bar fraction. Once updateSeekBar has set max to
            // the duration, this equals the bar progress itself.
            long seekTime = getPlaybackState().getDuration() * seekBar.getProgress()/seekBar.getMax();
            AudioPlayerService.seekTo(getContext().getApplicationContext(), seekTime);
            // While playing, state.isSeeking stays true until onSeekComplete copies this now false
            // flag into it; when paused it is cleared here at once.
            seeking = false;
            if (getPlaybackState().isPaused()) {
                getPlaybackState().isSeeking = false;
            }
        }  else if (seekBar.getId() == R.id.rw_aplayer_volume_bar) {
            // Commits the value at release, as onProgressChanged does during the drag.
            AppEnvironment.getInstance().musicVolume = volumeBar.getProgress();
            setVolume(AppEnvironment.getInstance().musicVolume, false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        Rect bounds;
        boolean consumed = false;

        switch (v.getId()) {

            case R.id.rw_aplayer_volume_bar:
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        bounds = volumeThumb.getBounds();
                        volumeBar.setThumb(volumeThumbPressed);
                        volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_volume_seek_bar_thumb_offset));
                        volumeThumbPressed.setBounds(bounds);
                        break;

                    case MotionEvent.ACTION_UP:
                        bounds = volumeThumbPressed.getBounds();
                        volumeBar.setThumb(volumeThumb);
                        volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_volume_seek_bar_thumb_offset));
                        volumeThumb.setBounds(bounds);
                        break;
                }

                if (AppEnvironment.getInstance().entertainmentOn == false || PaStatus.getInstance().isPaActive() == true || PaStatus.getInstance().isServiceActive() == true || inForeground == true) {
                    consumed = true;
                }
                break;

            case R.id.rw_aplayer_seek_progress:
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        toggleVolumePanel(true);
                        // The pressed thumb is shown only when seeking is allowed; seekThumbActive
                        // records which drawable is on the bar for ACTION_UP.
                        if (currentTimeView.getVisibility() == View.VISIBLE) {
                            thumbBounds = seekThumb.getBounds();
                            seekBar.setThumb(seekThumbPressed);
                            seekBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_aplayer_thumb_offset));
                            seekThumbPressed.setBounds(thumbBounds);
                            seekThumbActive = true;
                        } else {
                            seekThumbActive = false;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (seekThumbActive == true) {
                            // Bounds come from whichever thumb is currently set before the normal
                            // thumb is restored.
                            thumbBounds = seekThumbPressed.getBounds();
                        } else {
                            thumbBounds = seekThumb.getBounds();
                        }
                        seekBar.setThumb(seekThumb);
                        seekBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_aplayer_thumb_offset));
                        seekThumb.setBounds(thumbBounds);
                        break;
                }

                if (AppEnvironment.getInstance().entertainmentOn == false || PaStatus.getInstance().isPaActive() == true || PaStatus.getInstance().isServiceActive() == true || inForeground == true) {
                    consumed = true;
                }
                break;

            default:
                // Other views using this listener, the previous and next buttons, close the volume
                // panel on release and leave consumption to the base class.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    toggleVolumePanel(true);
                }
                consumed = super.onTouch(v, ev);
                break;
        }
        return consumed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached here and removed in onPause, so no callback reaches the fragment
        // while it is paused.
        previousButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);

        volumeButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        volumeBar.setOnSeekBarChangeListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);
        volumeBar.setOnTouchListener(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        previousButton.setOnTouchListener(null);
        nextButton.setOnTouchListener(null);
        volumeButton.setOnClickListener(null);
        repeatButton.setOnClickListener(null);
        shuffleButton.setOnClickListener(null);
        volumeBar.setOnSeekBarChangeListener(null);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setOnTouchListener(null);
        volumeBar.setOnTouchListener(null);
    }

}
