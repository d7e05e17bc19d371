/*
 * Plays the current track of the shared AudioPlaybackState as a started service; static helpers
 * send intents that onStartCommand dispatches to play, pause, resume, track-change and seek
 * handlers. One MediaPlayer is created on first play, then reset and re-prepared for each track.
 * onPrepared requests audio focus, starts playback unless PA, service activity or an earlier pause
 * holds it back, and shows a foreground notification. Local broadcasts pause and resume playback
 * around PA and decompression, and focus callbacks pause, duck or stop it. onDestroy releases the
 * player, focus, receiver, Wi-Fi lock and binding.
 */
package com.zenritec.rave.ife.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import timber.log.Timber;

import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.pairing.AudioFocusManager;
import com.zenritec.rave.ife.pairing.AudioFocusManager.AudioFocusListener;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.utils.AnalyticsTracker;
import com.zenritec.rave.ife.utils.HeaderUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

import java.io.IOException;

public class AudioPlayerService extends Service implements ServiceConnection,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, AudioFocusListener {
    /**
     * Set true in onCreate and false in onDestroy, so other code can tell whether an instance is
     * alive.
     */
    public static boolean running = false;
    /**
     * Set by onServiceConnected from the bound WebSocketService's LocalBinder and cleared on
     * disconnect.
     */
    private WebSocketService webSocketService;
    /**
     * Created on the service's creating thread and runs both self-repeating runnables there.
     */
    private Handler handler = new Handler();
    private Runnable progressRunnable;
    private Runnable heartbeatRunnable;
    private AudioFocusManager audioFocusManager;
    private ServiceEventReceiver intentReceiver;
    private MediaPlayer mediaPlayer = null;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set only when a transient focus loss paused playback, so onFocusGain resumes only the pauses
     * it caused.
     */
    private boolean pausedByFocusLoss;
    private boolean duckingActive;
    /**
     * Set when a track change arrives during preparation; onPrepared then applies the change
     * instead of starting playback.
     */
    private boolean pendingTrackChange;
    /**
     * Asset id of the track last passed to prepareTrack; progress updates are stored under it.
     */
    private String currentAssetId;
    /**
     * Last percentage from onBufferingUpdate, so that BUFFERING is reported only on a change to
     * 100.
     */
    private int lastBufferingPercent;
    /**
     * pausedByUser and pausedByInterruption are kept exclusive by handlePause, where whichever
     * cause comes first blocks the other, and handleResume clears both.
     */
    private boolean pausedByUser;
    private boolean pausedByInterruption;
    /**
     * Records a pause that arrived before preparation finished, so onPrepared leaves the prepared
     * track paused.
     */
    private boolean pausedWhilePreparing;
    /**
     * Set when PLAY arrives during PA or service activity; the event receiver starts playback once
     * neither is active.
     */
    private boolean pendingPlay = false;

    /**
     * seekTime is in seconds, and the int cast applies before the multiply, so 90 becomes 90000
     * ms; seeks in any state other than playing or paused are dropped.
     */
    private void seekTo(long seekTime) {
        Timber.d("Received SEEK_TO action, seekTime = " + seekTime);
        if (getPlaybackState().isPlaying() || getPlaybackState().isPaused()) {
            mediaPlayer.seekTo((int) seekTime * 1000);
        }
    }

    /**
     * This helper and the other static ones only send an intent that starts the service if needed;
     * the work runs in onStartCommand.
     */
    public static void play(Context context) {
        Timber.d("Called action: com.siemens.m4x.airtransat.services.action.PLAY");
        Intent startServiceIntent = new Intent(context, AudioPlayerService.class);
        startServiceIntent.setAction("com.siemens.m4x.airtransat.services.action.PLAY");
        context.startService(startServiceIntent);
    }

    public static void seekTo(Context context, long seekTime) {
        Timber.d("Called action: com.siemens.m4x.airtransat.services.action.SEEK_TO, seekTime = " + seekTime);
        Intent startServiceIntent = new Intent(context, AudioPlayerService.class);
        startServiceIntent.setAction("com.siemens.m4x.airtransat.services.action.SEEK_TO");
        // The time is carried as a long extra and read back in onStartCommand.
        startServiceIntent.putExtra("com.siemens.m4x.airtransat.services.extra.EXTRA_PARAM_TIME", seekTime);
        context.startService(startServiceIntent);
    }

    /**
     * Broadcasts PLAYER_STATE_CHANGED only on a real change, so repeated calls with the same state
     * send nothing.
     */
    private void setState(AnalyticsEvent state) {
        if (getPlaybackState().currentState != state) {
            getPlaybackState().currentState = state;
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent("com.siemens.m4x.airtransat.services.action.PLAYER_STATE_CHANGED"));
        }
    }

    /**
     * Handles the local broadcasts registered in onCreate: noisy audio, going offline, PA and
     * decompression changes, service status changes and deactivation messages.
     */
    private class ServiceEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            switch (intentAction) {
                // Noisy audio counts as a user pause, so a later end of PA will not resume it.
                case "com.siemens.m4x.airtransat.utils.action.ACTION_AUDIO_BECOMING_NOISY":
                    if (getPlaybackState().isPlaying()) {
                        handlePause(false);
                    }
                    break;
                case "com.zenritec.rave.ife.receiver.action.connection.offline":
                    // Going offline stops the whole service through stopService, which leads to
                    // onDestroy.
                    stop(getApplicationContext());
                    break;
                default:
                    break;
            }
            // Both PA and decompression changes re-check the combined status, so playback comes
            // back only when neither is active.
            if (WebSocketService.ACTION_PA_STATE_CHANGED.equals(intentAction)
                    || WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED.equals(intentAction)) {
                if (PaStatus.getInstance().isPaActive() || PaStatus.getInstance().isServiceActive()) {
                    // PA was triggered or decompression started - pause
                    // playback, it will be resumed automatically after PA is
                    // finished
                    handlePause(true);
                } else {
                    // a play request that arrived while PA was active is
                    // started now, otherwise the paused playback is resumed
                    if (pendingPlay) {
                        pendingPlay = false;
                        handlePlay();
                    } else {
                        // handleResume(true) returns early after a user pause, so only pauses
                        // caused by an interruption are lifted here.
                        handleResume(true);
                    }
                }
            } else if (WebSocketService.ACTION_SERVICE_STATUS_CHANGED.equals(intentAction)) {
                // Any service status change ends playback.
                stop(getApplicationContext());
            } else if (WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED.equals(intentAction)) {
                // lastSyncTime is refreshed only while a deactivation is pending.
                if (AppEnvironment.getInstance().deactivationPending) {
                    AppEnvironment.getInstance().lastSyncTime = System.nanoTime();
                }
            }
        }
    }

    /**
     * Needs a player in the idle state, either new or just reset. It sets the source with
     * HeaderUtils headers and prepares asynchronously, so playback starts in onPrepared. An
     * IOException is passed to onError as an I/O error, which may skip to the next track.
     */
    private void prepareTrack(MediaAsset asset) {
        Timber.d("Starting player prepare!");
        try {
            currentAssetId = asset.assetId;
            setState(AnalyticsEvent.PREPARING);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, Uri.parse(asset.playUrl), HeaderUtils.getHeaders());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Timber.w("Player was not prepared!");
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Until preparation ends nothing can be paused, so the flag defers the pause to onPrepared.
     * The state becomes PAUSED even if the player was idle, but analytics and the heartbeat stop
     * only on a real pause.
     */
    private void handlePause(boolean pausedByInterruption) {
        Timber.d("Received ACTION_PAUSE action");
        if (pausedByInterruption && !pausedByUser) {
            this.pausedByInterruption = true;
        } else if (!pausedByInterruption && !this.pausedByInterruption) {
            this.pausedByUser = true;
        }
        Timber.d("mPausedByUser = " + pausedByUser + ", mPausedByInterruption = " + this.pausedByInterruption);
        if (getPlaybackState().isPrepared()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                reportState(AnalyticsEvent.PAUSED);
                handler.removeCallbacks(heartbeatRunnable);
            }
            setState(AnalyticsEvent.PAUSED);
        } else {
            pausedWhilePreparing = true;
        }
    }

    public static void resume(Context context) {
        Timber.d("Called action: com.siemens.m4x.airtransat.services.action.ACTION_RESUME");
        Intent startServiceIntent = new Intent(context, AudioPlayerService.class);
        startServiceIntent.setAction("com.siemens.m4x.airtransat.services.action.ACTION_RESUME");
        context.startService(startServiceIntent);
    }

    /**
     * Nothing is reported when there is no current track; otherwise the event carries the asset id
     * and the position cast to int.
     */
    private void reportState(AnalyticsEvent event) {
        MediaAsset asset = getPlaybackState().getCurrentTrack();
        if (asset != null) {
            AnalyticsTracker.reportPlayerState(event, asset.assetId, (int) getPlaybackState().getPosition());
        }
    }

    /**
     * Example: PA pauses, so pausedByInterruption is true. A user resume (argument false) is then
     * ignored by the second check. When PA ends, handleResume(true) clears both flags and starts
     * playback.
     */
    private void handleResume(boolean pausedByInterruption) {
        Timber.d("Received ACTION_RESUME action");
        Timber.d("mPausedByUser = " + pausedByUser + ", mPausedByInterruption = " + this.pausedByInterruption
                + ", byInterruptionChange = " + pausedByInterruption);

        if (pausedByUser && pausedByInterruption) {
            return;
        }

        if (!pausedByInterruption && this.pausedByInterruption) {
            return;
        }

        this.pausedByInterruption = false;
        this.pausedByUser = false;
        // start is called only when the player reports it is not playing, so a repeated resume
        // just sets PLAYING again.
        if (getPlaybackState().isPaused() || getPlaybackState().isPrepared()) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                reportState(AnalyticsEvent.RESUMED);
                startHeartbeat();
            }
            setState(AnalyticsEvent.PLAYING);
        }
    }

    public static void pause(Context context) {
        Timber.d("Called action: com.siemens.m4x.airtransat.services.action.PAUSE");
        Intent startServiceIntent = new Intent(context, AudioPlayerService.class);
        startServiceIntent.setAction("com.siemens.m4x.airtransat.services.action.PAUSE");
        context.startService(startServiceIntent);
    }

    public static void trackChanged(Context context) {
        Timber.d("Called action: com.siemens.m4x.airtransat.services.action.TRACK_CHANGED");
        Intent trackChangedIntent = new Intent(context, AudioPlayerService.class);
        trackChangedIntent.setAction("com.siemens.m4x.airtransat.services.action.TRACK_CHANGED");
        context.startService(trackChangedIntent);
    }

    /**
     * An explicit play clears a user pause. During PA or service activity the play is only
     * recorded. Otherwise the first play creates the player and prepares the current track, and
     * later plays go through handleTrackChange to reset and re-prepare.
     */
    private void handlePlay() {
        pausedByUser = false;
        if (PaStatus.getInstance().isPaActive() || PaStatus.getInstance().isServiceActive()) {
            // during pause module will start playing automatically
            pendingPlay = true;
            return;
        }
        MediaAsset song = AppEnvironment.getInstance().getAudioPlaybackState().getCurrentTrack();
        String songInfo = (song.track + ". " + song.artists + " - " + song.title);
        Timber.d("Received PLAY action, song = " + songInfo);
        if (mediaPlayer != null) {
            handleTrackChange();
        } else {
            mediaPlayer = new MediaPlayer();
            prepareTrack(song);
        }
    }

    public static void stop(Context context) {
        Timber.d("Called action stop");
        context.stopService(new Intent(context, AudioPlayerService.class));
    }

    /**
     * Reads the new current track from the shared state, and a null track stops the service.
     * During PREPARING the change is only flagged for onPrepared. Otherwise it zeroes the
     * progress, cancels both timers, announces the change, then resets and re-prepares.
     */
    private void handleTrackChange() {
        MediaAsset song = AppEnvironment.getInstance().getAudioPlaybackState().getCurrentTrack();
        if (song == null) {
            Timber.w("Track changed, but MediaAsset is null");
            stop(getApplicationContext());
        } else if (getPlaybackState().currentState == AnalyticsEvent.PREPARING) {
            // if player is preparring the track, set this tag and prepare new
            // track when callback is received
            pendingTrackChange = true;
        } else {
            String songInfo = (song.track + ". " + song.artists + " - " + song.title);
            Timber.d("Received TRACK_CHANGE action, song = " + songInfo);
            getPlaybackState().updateProgress(song.assetId, 0, 0);
            handler.removeCallbacks(heartbeatRunnable);
            // The progress loop is restarted by startProgressReporting in onPrepared.
            handler.removeCallbacks(progressRunnable);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent("com.siemens.m4x.airtransat.services.action.PLAYER_TRACK_CHANGED"));
            resetPlayer();
            prepareTrack(song);
        }
    }

    /**
     * Clears both deferred flags and returns the player to idle with reset(), which setDataSource
     * in prepareTrack needs; stop() runs first only while playing.
     */
    private void resetPlayer() {
        Timber.d("Resetting player");
        pendingTrackChange = false;
        pausedWhilePreparing = false;
        setState(AnalyticsEvent.STOPPED);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
    }

    /**
     * Uses the track's artists, or the album's when the track has none, in a notification that
     * opens MainActivity. The service is promoted to the foreground under id 55, using build()
     * from Jelly Bean on and getNotification() before.
     */
    @SuppressLint("NewApi")
    private void showNotification() {
        Context context = getApplicationContext();

        Intent startActivity = new Intent(context, MainActivity.class);
        startActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 55, startActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;

        Media selectedAlbum = getPlaybackState().media;
        MediaAsset currentTrack = getPlaybackState().getCurrentTrack();
        String artists = TextUtils.isEmpty(currentTrack.artists) ? selectedAlbum.artists : currentTrack.artists;
        String songInfo = artists + " - " + currentTrack.title;

        Notification.Builder builder = new Notification.Builder(context).setContentIntent(pi)
                .setContentTitle(
                        ThemeUtils.resolveString(context, UiResourceKey.STR_APLAYER_SERVICE_PLAYING))
                .setContentText(songInfo).setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.ic_media_play);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        startForeground(55, notification);
    }

    /**
     * All playback data lives in the application-wide AudioPlaybackState rather than in the
     * service, and onDestroy resets it.
     */
    private AudioPlaybackState getPlaybackState() {
        return AppEnvironment.getInstance().getAudioPlaybackState();
    }

    private void duckVolume() {
        Timber.d("Received START DUCKING!");
        // Ducks to 30% on both channels; restoreVolume returns to full volume.
        mediaPlayer.setVolume(0.3F, 0.3F);
    }

    private void restoreVolume() {
        Timber.d("Received STOP DUCKING!");
        mediaPlayer.setVolume(1.0F, 1.0F);
    }

    /**
     * Both runnables reschedule themselves after each run and stop only when removed from the
     * handler. The heartbeat period is playerHeartbeatDuration seconds times 1000, so a value of
     * 30 gives 30000 ms.
     */
    private void initRunnables() {
        heartbeatRunnable = new Runnable() {

            @Override
            public void run() {
                reportState(AnalyticsEvent.PLAYING);
                handler.postDelayed(heartbeatRunnable,
                        AppEnvironment.getInstance().configuration.playerHeartbeatDuration * 1000);
            }
        };

        progressRunnable = new Runnable() {

            @Override
            public void run() {
                // While playing and not seeking, progress is stored in whole seconds every second,
                // so 65400 ms becomes 65. Player exceptions are caught so that the loop keeps
                // rescheduling.
                if (mediaPlayer != null) {
                    try {
                        if (getPlaybackState().isPlaying()) {
                            if (!getPlaybackState().isSeeking) {
                                Intent postProgressIntent = new Intent(
                                        "com.siemens.m4x.airtransat.services.action.POST_PROGRESS");
                                getPlaybackState().updateProgress(currentAssetId,
                                        mediaPlayer.getCurrentPosition() / 1000,
                                        mediaPlayer.getDuration() / 1000);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                        postProgressIntent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * Removing before posting keeps only one pending copy, so repeated starts never run two loops
     * at once.
     */
    private void startProgressReporting() {
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    private void startHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable);
        handler.post(heartbeatRunnable);
    }

    /**
     * The runnables are nulled after removal, so after onDestroy the start methods have nothing
     * left to post.
     */
    private void stopTimers() {
        if (heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
            heartbeatRunnable = null;
        }
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Resumes only if a transient focus loss caused the pause, via handleResume(false), which a PA
     * pause still blocks; the volume is restored only if ducking was applied.
     */
    @Override
    public void onFocusGain() {
        Timber.i("onFocusGain");
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false;
            handleResume(false);
        }
        if (duckingActive) {
            duckingActive = false;
            restoreVolume();
        }
    }

    @Override
    public void onFocusLoss() {
        Timber.i("onFocusLoss");
        // A permanent focus loss stops the service.
        stop(getApplicationContext());
    }

    @Override
    public void onFocusLossTransient() {
        Timber.i("onFocusLossTransient");
        if (getPlaybackState().isPlaying()) {
            // handlePause(false) counts as a user pause, and the flag marks it so that onFocusGain
            // can undo it.
            handlePause(false);
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onFocusLossTransientCanDuck() {
        Timber.i("onFocusLossTransientCanDuck");
        if (getPlaybackState().isPlaying()) {
            duckingActive = true;
            duckVolume();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reports BUFFERING once when the percentage first reaches 100; the sequence 40, 100, 100
     * gives one event, and a drop followed by a return to 100 gives another.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (lastBufferingPercent != percent) {
            if (percent == 100) {
                reportState(AnalyticsEvent.BUFFERING);
            }
        }
        lastBufferingPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Timber.d("Track playing is complete");
        reportState(AnalyticsEvent.COMPLETE);
        if (getPlaybackState().repeatTrack) {
            handleTrackChange();
        } else if (getPlaybackState().setNextTrack()) {
            handleTrackChange();
        } else {
            stop(getApplicationContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("Service created!");
        initRunnables();
        running = true;
        audioFocusManager = new AudioFocusManager(getApplicationContext(), this);
        intentReceiver = new ServiceEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.siemens.m4x.airtransat.utils.action.ACTION_AUDIO_BECOMING_NOISY");
        intentFilter.addAction("com.zenritec.rave.ife.receiver.action.connection.offline");
        intentFilter.addAction(WebSocketService.ACTION_PA_STATE_CHANGED);
        intentFilter.addAction(WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED);
        intentFilter.addAction(WebSocketService.ACTION_SERVICE_STATUS_CHANGED);
        intentFilter.addAction(WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(intentReceiver,
                intentFilter);

        try {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
            wifiLock.acquire();
        } catch (Exception ex) {
            wifiLock = null;
        }

        bindService(new Intent(this, WebSocketService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        Timber.w("Service DESTROYED!!!");

        stopTimers();
        reportState(AnalyticsEvent.STOPPED);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("com.siemens.m4x.airtransat.services.action.PLAY_FINISHED"));
        stopForeground(true);
        AppEnvironment.getInstance().getAudioPlaybackState().reset();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioFocusManager != null) {
            audioFocusManager.abandonFocus();
            audioFocusManager = null;
        }

        if (intentReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(intentReceiver);
            intentReceiver = null;
        }

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        running = false;

        // The bind made in onCreate is undone whether or not it is connected.
        unbindService(this);

        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.e("MediaPlayer error: " + what + " with extra: " + extra);
        setState(AnalyticsEvent.STOPPED);

        // skip to the next track unless PA is active or no next track is
        // available, otherwise report the error and stop
        if (!PaStatus.getInstance().isPaActive() && !PaStatus.getInstance().isServiceActive()
                && !getPlaybackState().isLastTrack() && getPlaybackState().setNextTrack()) {
            // Reached only when no PA or service is active, the track is not the last, and
            // setNextTrack succeeded; setNextTrack is evaluated last, so the track advances only
            // when the other checks pass.
            handleTrackChange();
        } else {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent("com.siemens.m4x.airtransat.services.action.CONTENT_ERROR"));
            stop(getApplicationContext());
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(AnalyticsEvent.PREPARED);
        if (pendingTrackChange) {
            pendingTrackChange = false;
            handleTrackChange();
        } else {
            Timber.d("Player prepared. Starting to play");
            // request audio focus
            if (audioFocusManager.requestFocus()) {

                reportState(AnalyticsEvent.STARTED);
                lastBufferingPercent = 0;

                mediaPlayer.seekTo(0);

                // PA was triggered before preparing is done - do not call play
                if (!PaStatus.getInstance().isPaActive()
                        && !PaStatus.getInstance().isServiceActive() && !pausedWhilePreparing) {
                    pausedWhilePreparing = false;
                    mediaPlayer.start();
                    startHeartbeat();
                    setState(AnalyticsEvent.PLAYING);
                }
                showNotification();
                startProgressReporting();
            } else {
                // abort - audio focus not granted
                Timber.w("Cannot gain audio focus! Aborting playback!");
                stop(getApplicationContext());
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("com.siemens.m4x.airtransat.services.action.PLAYER_SEEK_COMPLETE"));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast requires the bound service to be the in-process WebSocketService.
        WebSocketService.LocalBinder b = (WebSocketService.LocalBinder) binder;
        webSocketService = b.getService();
        Timber.i("bind to WebSocketService");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Timber.i("unbind to WebSocketService");
        webSocketService = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand intent = " + intent);
        if (intent != null) {
            String action = intent.getAction();
            Timber.d("onStartCommand action = " + action);
            switch (action) {
                case "com.siemens.m4x.airtransat.services.action.PLAY":
                    handlePlay();
                    break;
                case "com.siemens.m4x.airtransat.services.action.PAUSE":
                    handlePause(false);
                    break;
                case "com.siemens.m4x.airtransat.services.action.ACTION_RESUME":
                    handleResume(false);
                    break;
                case "com.siemens.m4x.airtransat.services.action.TRACK_CHANGED":
                    handleTrackChange();
                    break;
                case "com.siemens.m4x.airtransat.services.action.SEEK_TO":
                    // A missing time extra seeks to 0.
                    seekTo(intent.getLongExtra("com.siemens.m4x.airtransat.services.extra.EXTRA_PARAM_TIME", 0L));
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
