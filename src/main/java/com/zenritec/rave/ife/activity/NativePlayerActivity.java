/*
 * Plays video through Android's MediaPlayer for the BasePlayerActivity lifecycle. openPlayer
 * builds the player, registers this class as every listener, binds the surface and starts a
 * SourceCheckTask. startPlayer sets the data source from movieToken and begins asynchronous
 * preparation. onPrepared then starts playback only when nothing blocks it. Buffering, seek and
 * size callbacks drive the progress overlay and the surface size, and completion finishes the
 * activity with RESULT_OK. Every control method checks isPlayerReady, which only tests whether the
 * player exists.
 */
package com.zenritec.rave.ife.activity;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.pairing.PaStatus;

import java.io.IOException;

import timber.log.Timber;

public class NativePlayerActivity extends BasePlayerActivity implements
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnVideoSizeChangedListener {

  /**
   * Null until openPlayer succeeds and again after releasePlayer; isPlayerReady relies on this.
   */
  private MediaPlayer mediaPlayer;

  @Override
  protected void playAt(int position) {
    if (isPlayerReady()) {
      mediaPlayer.seekTo(position);
    }
  }

  @Override
  protected boolean onControlClick(View v) {
    boolean handled = true;
    int id = v.getId();
    if (id == R.id.rw_volume) {
      volumeButton.setSelected(!volumeButton.isSelected());
      volumeControlView.setVisibility(volumeButton.isSelected() ? View.VISIBLE
          : View.GONE);
      if (volumeControlView.getVisibility() == View.GONE && isPlaying()) {
        scheduleAutoHide();
      }
    } else {
      handled = false;
    }
    return handled;
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    Timber.d("onBufferingUpdate " + percent);
    // The loading overlay stays visible while buffering is below 100 % and hide once it is complete.
    if (percent < 100) {
      setProgressOverlayVisible(true);
    } else if (percent >= 100) {
      setProgressOverlayVisible(false);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Timber.d("onCompletion");
    setResult(RESULT_OK);
    stopPlayer(true);
    finish();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Timber.w("onError what[" + Integer.toString(what) + "] extra["
        + Integer.toString(extra) + "]");
    showMessage("onError what[" + Integer.toString(what) + "] extra["
        + Integer.toString(extra) + "]");
    return true;
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    Timber.w("onInfo what[" + Integer.toString(what) + "] extra["
        + Integer.toString(extra) + "]");
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    Timber.w("onPrepared");
    // Playback starts only when not paused, entertainment is on and no announcement or service
    // message is active. Otherwise the controls are shown and the prepared player waits.
    if (!paused
        && AppEnvironment.getInstance().entertainmentOn
        && !PaStatus.getInstance().isPaActive()
        && !PaStatus.getInstance().isServiceActive()) {
      // Playback starts only for a fresh prepare or when playback was running before. In any other
      // case only the state reset below runs.
      if (getPlaybackState().currentState == AnalyticsEvent.PREPARING
          || getPlaybackState().lastState == AnalyticsEvent.PLAYING) {
        getPlaybackState().lastState = AnalyticsEvent.UNDEFINED;
        getPlaybackState().currentState = AnalyticsEvent.PLAYING;

        setProgressOverlayVisible(false);
        surfaceView.setKeepScreenOn(true);
        mainHandler.post(progressRunnable);
        // A saved position is restored for non-trailers before starting. For example, position
        // 90000 seeks to 90 s. Trailers always restart at 0 after start.
        if (!isTrailer && getPlaybackState().position > 0) {
          playAt(getPlaybackState().position);
        }
        playNow();
        if (isTrailer) {
          playAt(0);
        }
        scheduleAutoHide();
        updatePlayPauseIcon();
        backgroundView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
    } else {
      showControls();
    }
    // Runs on every path, including when playback was held back.
    resetPlaybackState();
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    Timber.w("onSeekComplete");
    setProgressOverlayVisible(false);
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    Timber.d("onVideoSizeChanged: " + width + "x" + height);
    // The display size and the new video size are fitted by computeVideoRect. The surface is
    // re-laid out only when its width or height actually differs.
    Display display = getWindowManager().getDefaultDisplay();
    Point displaySize = new Point(0, 0);
    display.getSize(displaySize);

    Rect videoRect = computeVideoRect(displaySize.x, displaySize.y, width,
        height);
    ViewGroup.LayoutParams layoutParams = surfaceView
        .getLayoutParams();
    if (layoutParams.width != videoRect.width()
        || layoutParams.height != videoRect.height()) {
      layoutParams.width = videoRect.width();
      layoutParams.height = videoRect.height();
      surfaceView.setLayoutParams(layoutParams);
    }
  }

  @Override
  protected void initExtraViews() {
  }

  @Override
  protected boolean startPlayer() {
    Timber.d("startPlayer called with url[" + movieToken + "]");
    if (!TextUtils.isEmpty(movieToken)) {
      try {
        mediaPlayer.setDataSource(movieToken);
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
      if (!paused) {
        try {
          getPlaybackState().currentState = AnalyticsEvent.PREPARING;
          getPlaybackState().lastState = AnalyticsEvent.UNDEFINED;
          // prepareAsync returns at once, and playback continues in onPrepared.
          mediaPlayer.prepareAsync();
        } catch (Exception ex) {
          Timber.w("Some troubles in Async preparation!");
        }
      }
      return true;
    }
    return false;
  }

  @Override
  protected void openPlayer() {
    Timber.d("preparePlayer called");
    try {
      mediaPlayer = new MediaPlayer();
    } catch (Exception e) {
      showMessage(e.getMessage());
      return;
    }
    mediaPlayer.setOnBufferingUpdateListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnInfoListener(this);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnSeekCompleteListener(this);
    mediaPlayer.setOnVideoSizeChangedListener(this);

    // Video is rendered onto surfaceHolder's surface. The source check starts only after all
    // listeners are attached.
    mediaPlayer.setSurface(surfaceHolder.getSurface());
    sourceTask = new SourceCheckTask();
    sourceTask.execute();
  }

  @Override
  protected void playNow() {
    if (isPlayerReady()) {
      mediaPlayer.start();
    }
  }

  @Override
  protected void pausePlayer() {
    if (isPlayerReady()) {
      mediaPlayer.pause();
    }
  }

  @Override
  protected void releasePlayer() {
    if (isPlayerReady()) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  @Override
  protected int getCurrentPosition() {
    return isPlayerReady() ? mediaPlayer.getCurrentPosition() : 0;
  }

  @Override
  protected int getDuration() {
    return isPlayerReady() ? mediaPlayer.getDuration() : 0;
  }

  @Override
  protected boolean isPlayerReady() {
    return (mediaPlayer != null);
  }

  @Override
  protected boolean isPlaying() {
    return isPlayerReady() && mediaPlayer.isPlaying();
  }
}
