/*
 * Drives the main screen's overlays from local broadcasts sent by WebSocketService and
 * PairingManager. PaStatus is read as the current state for the public announcement and
 * decompression overlays, and decompression takes priority over the announcement. The
 * announcement, decompression and deactivation views are looked up lazily by id and cached.
 * onStart registers ActionReceiver and binds WebSocketService, and onStop undoes both. The bound
 * service is held only so that coming back online can ask it to reconnect. Deactivation depends on
 * AppEnvironment's pending flag, remaining timeout and last sync time.
 */
package com.zenritec.rave.ife.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import logging.core.AppLogger;
import com.ife.common.util.time.TimeFormatter;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.dialog.NoConnectionDialog;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.service.WebSocketService;
import com.zenritec.rave.ife.utils.KeyboardUtils;
import com.zenritec.rave.ife.views.Deactivation;
import com.zenritec.rave.ife.views.Decompression;
import com.zenritec.rave.ife.views.DropDownMenu;
import com.zenritec.rave.ife.views.PublicAnnouncement;

public class MainActivity2 extends BaseActivity implements View.OnClickListener,
        Deactivation.OnMessageVisibilityListener
{
    private ActionReceiver actionReceiver;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onConnected checks for
     * null, so a reconnect is only requested while bound.
     */
    private WebSocketService webSocketService;

    private PublicAnnouncement publicAnnouncementView;
    private Deactivation deactivationView;
    private Decompression decompressionView;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            webSocketService = ((WebSocketService.LocalBinder)iBinder).getService();

            AppLogger.debug("onServiceConnected, mWebSocketService = " + webSocketService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            webSocketService = null;

            AppLogger.debug("onServiceDisconnected, mWebSocketService is now null");
        }
    };

    /**
     * Empty here; called by ActionReceiver when a pairing status broadcast arrives while the
     * network is ready.
     */
    protected void onPairingStatusChanged()
    {
    }

    @Override
    public void onMessageShown()
    {
        // Hides the keyboard and resets any open drop-down menu when the deactivation message
        // appears.
        KeyboardUtils.hideKeyboard(this);
        if (DropDownMenu.openMenu != null) {
            DropDownMenu.openMenu.reset();
        }
    }

    protected void showAudioErrorIfNeeded()
    {
        // The playback error is suppressed while the announcement or the decompression
        // service is active.
        if (PaStatus.getInstance().isPaActive() || PaStatus.getInstance().isServiceActive()) {
            return;
        }
        showMessage(getString(R.string.rw_audio_playback_error_dialog_message));
    }

    public void showVideoPlaybackError()
    {
        showMessage(getString(R.string.rw_video_playback_error_dialog_message));
    }

    public void showDeactivationView()
    {
        AppLogger.info("Deactivation view should be shown");
        if (deactivationView == null) {
            // The view is cached after the first lookup; if the layout has no view with this id,
            // nothing is shown and the lookup repeats on the next call.
            deactivationView = ((Deactivation)findViewById(R.id.rw_deactivation_view));
        }
        // show(true) runs only when the message is not already visible, so repeated deactivation
        // broadcasts do not show it again.
        if ((deactivationView != null) && (!deactivationView.isMessageShown()))
        {
            deactivationView.show(true);
        }
    }

    @Override
    public void onMessageHidden() {}

    public boolean isDeactivationShown()
    {
        return (deactivationView != null) && (deactivationView.isMessageShown());
    }

    public boolean canExitApp()
    {
        // Back exits only when entertainmentOn is set, no announcement or decompression is active, and no
        // deactivation message is visible.
        return AppEnvironment.getInstance().entertainmentOn
                && !PaStatus.getInstance().isPaActive()
                && !PaStatus.getInstance().isServiceActive()
                && ((deactivationView == null) || (!deactivationView.isMessageShown()));
    }

    /**
     * Here the values are only logged; -1 arrives for any extra missing from the broadcast.
     */
    protected void updateFlightInfo(int timeToDestination, int distanceToDestination, int cityPairDistance)
    {
        AppLogger.info("timeToDestination(" + timeToDestination + "[" + TimeFormatter.format(timeToDestination) + "])" + " distanceToDestination(" + distanceToDestination + ")" + "cityPairDistance(" + cityPairDistance + ")");
    }

    @Override
    protected void onConnected(boolean isTransition)
    {
        // super dismisses any NoConnectionDialog first; both overlays are then redrawn without
        // animation from the current PaStatus.
        super.onConnected(isTransition);

        AppLogger.info("Device came online");
        if (webSocketService != null)
        {
            AppLogger.info("online: mWebSocketService reconnect");
            webSocketService.reconnect();
        }
        updatePublicAnnouncementState(false);
        updateDecompressionState(false);
    }

    @Override
    protected void onDisconnected(boolean isTransition)
    {
        AppLogger.info("Device is offline");
        // super is not called; showFragment replaces any existing NoConnectionDialog with a new
        // one.
        showFragment(NoConnectionDialog.class);
    }

    public void updatePublicAnnouncementState(boolean animate)
    {
        AppLogger.info("onPublicAnnouncementStateChanged, " + "new state is " + (PaStatus.getInstance().isPaActive() ? "on" : "off"));

        // When the announcement is active, any open drop-down menu is reset and the early return
        // skips the hide below.
        if (PaStatus.getInstance().isPaActive()) {
            if (DropDownMenu.openMenu != null)
            {
                DropDownMenu.openMenu.reset();
            }
            showPublicAnnouncement(animate);
            return;
        }
        hidePublicAnnouncement(animate);
    }

    public void updateDecompressionState(boolean animate)
    {
        AppLogger.info("onDecompressionStateChanged, " + "new state is " + (PaStatus.getInstance().isServiceActive() ? "on" : "off"));

        // Decompression takes priority: the announcement is hidden without animation before
        // decompression shows. Example: with both active, decompression is shown; when
        // decompression ends and the announcement is still active, the announcement is shown again
        // with animation.
        if (PaStatus.getInstance().isServiceActive())
        {
            if (DropDownMenu.openMenu != null)
            {
                DropDownMenu.openMenu.reset();
            }
            hidePublicAnnouncement(false);
            showDecompression(animate);
        }
        else
        {
            hideDecompression(animate);
            if (PaStatus.getInstance().isPaActive()) {
                showPublicAnnouncement(true);
            }
        }
    }

    public void showDecompression(boolean animate)
    {
        AppLogger.info("showDecompression, animate = " + animate + ", mDecompressionView = " + decompressionView);

        // The keyboard is hidden before the overlay appears; the view is looked up once and
        // cached.
        KeyboardUtils.hideKeyboard(this);
        if (decompressionView == null) {
            decompressionView = ((Decompression)findViewById(R.id.rw_decompression_view));
        }
        if (decompressionView != null) {
            decompressionView.show(animate);
        }
    }

    public void hideDecompression(boolean animate)
    {
        AppLogger.info("hideDecompression, animate = " + animate + ", mDecompressionView = " + decompressionView);

        // Does nothing if the view was never looked up, which only happens in showDecompression.
        if (decompressionView != null) {
            decompressionView.hide(animate);
        }
    }

    public void showPublicAnnouncement(boolean animate)
    {
        AppLogger.info("showPublicAnnouncement, animate = " + animate + ", mPaView = " + publicAnnouncementView);

        // Same lazy lookup as showDecompression, using the announcement view's id.
        KeyboardUtils.hideKeyboard(this);
        if (publicAnnouncementView == null) {
            publicAnnouncementView = ((PublicAnnouncement)findViewById(R.id.rw_pa_view));
        }
        if (publicAnnouncementView != null) {
            publicAnnouncementView.show(animate);
        }
    }

    public void hidePublicAnnouncement(boolean animate)
    {
        AppLogger.info("hidePublicAnnouncement, animate = " + animate + ", mPaView = " + publicAnnouncementView);

        // Does nothing if the announcement view was never shown and so never looked up.
        if (publicAnnouncementView != null) {
            publicAnnouncementView.hide(animate);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is swallowed whenever canExitApp is false.
        if (canExitApp()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (AppEnvironment.getInstance().deactivationPending)
        {
            // nanoTime differences are in nanoseconds, so dividing by 1000000 gives milliseconds,
            // and timeout is compared in the same unit. Example: 5000 ms since the last sync with
            // a timeout of 8000 leaves timeout at 3000 and shows the view.
            int diff = (int)((System.nanoTime() - AppEnvironment.getInstance().lastSyncTime) / 1000000L);
            // Once the elapsed time exceeds the remaining timeout, deactivationPending is cleared and the
            // deactivation view is no longer shown on start.
            if (diff > AppEnvironment.getInstance().timeout) {
                AppEnvironment.getInstance().deactivationPending = false;
            } else {
                AppEnvironment.getInstance().timeout -= diff;
                showDeactivationView();
            }
        }
        AppLogger.info("onStart, receiver = " + this.actionReceiver);
        if (actionReceiver == null) {
            actionReceiver = new ActionReceiver();
        }
        AppLogger.info("onStart, receiver was created, or already exist, receiver = " + this.actionReceiver);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WebSocketService.ACTION_PA_STATE_CHANGED);
        filter.addAction(WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED);
        filter.addAction(WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED);
        filter.addAction(WebSocketService.ACTION_SERVICE_STATUS_CHANGED);
        filter.addAction(WebSocketService.ACTION_FLIGHT_INFO_CHANGED);
        filter.addAction("com.siemens.m4x.airtransat.services.action.CONTENT_ERROR");
        // The pairing action is only added if the network is ready at start; the receiver checks
        // readiness again when such a broadcast arrives.
        if (PairingManager.getInstance().isNetworkReady()) {
            filter.addAction(PairingManager.ACTION_PAIRING_STATUS_CHANGED);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionReceiver, filter);

        Intent intent = new Intent(this, WebSocketService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the reference arrives later
        // through serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        AppLogger.info("onStop, unbinding serviceConnection");
        // Matches the bindService call in onStart; the receiver is then unregistered and dropped
        // so the next onStart creates a new one.
        unbindService(serviceConnection);
        if (actionReceiver != null)
        {
            AppLogger.info("onStop, unregisterReceiver");
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // On regaining focus the announcement overlay is resynced without animation, so a
            // change that happened while another window had focus is reflected.
            updatePublicAnnouncementState(false);
        }
    }

    private class ActionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            AppLogger.debug(this + " and action: " + action + " received");
            // Each branch returns after its match, so only one action is handled per broadcast;
            // the pairing check comes last.
            if (WebSocketService.ACTION_PA_STATE_CHANGED.equals(action))
            {
                // The animate flag comes from the broadcast and defaults to false when the extra
                // is missing.
                updatePublicAnnouncementState(intent.getBooleanExtra(WebSocketService.EXTRA_ANIMATE, false));
                return;
            }
            if (WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED.equals(action))
            {
                updateDecompressionState(intent.getBooleanExtra(WebSocketService.EXTRA_ANIMATE, false));
                return;
            }
            if ("com.siemens.m4x.airtransat.services.action.CONTENT_ERROR".equals(action))
            {
                showAudioErrorIfNeeded();
                return;
            }
            if (WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED.equals(action))
            {
                // Deactivation broadcasts are ignored until deactivationPending is set.
                if (AppEnvironment.getInstance().deactivationPending) {
                    showDeactivationView();
                }
                return;
            }
            if (WebSocketService.ACTION_SERVICE_STATUS_CHANGED.equals(action))
            {
                // Any service status broadcast restarts the app: the session is cleared and the
                // task is replaced by TermsActivity.
                restartApplication();
                return;
            }
            if (WebSocketService.ACTION_FLIGHT_INFO_CHANGED.equals(action))
            {
                int timeToDestination = intent.getIntExtra(WebSocketService.EXTRA_TIME_TO_DESTINATION, -1);
                int distanceToDestination = intent.getIntExtra(WebSocketService.EXTRA_DISTANCE_TO_DESTINATION, -1);
                int cityPairDistance = intent.getIntExtra(WebSocketService.EXTRA_CITY_PAIR_DISTANCE, -1);
                updateFlightInfo(timeToDestination, distanceToDestination, cityPairDistance);
                return;
            }
            // The network readiness check repeats at delivery time, since readiness may have
            // changed since the filter was built in onStart.
            if ((PairingManager.ACTION_PAIRING_STATUS_CHANGED.equals(action)) && (PairingManager.getInstance().isNetworkReady())) {
                onPairingStatusChanged();
            }
        }
    }
}
