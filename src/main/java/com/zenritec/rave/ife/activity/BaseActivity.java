/*
 * Supplies the behaviour shared by the app's screens. It keeps the GUI language applied to
 * resources, locks the orientation and sends volume keys to the music stream while audio plays. It
 * also shows single-instance dialogs, each found by its class-name tag. Connectivity arrives two
 * ways: onResume polls AppEnvironment.refreshNetworkStatus and calls onConnected or onDisconnected
 * with false, while a ConnectionReceiver, registered in onStart and removed in onStop, passes
 * local online/offline broadcasts with true. Pairing is reset in onPause and resumed in onResume.
 * resetApplication and restartApplication both end by replacing the task with TermsActivity.
 */
package com.zenritec.rave.ife.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import logging.core.AppLogger;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.dialog.BaseDialog;
import com.zenritec.rave.ife.dialog.ManagedDialog;
import com.zenritec.rave.ife.dialog.MessageDialog;
import com.zenritec.rave.ife.dialog.NoConnectionDialog;
import com.zenritec.rave.ife.dialog.OpenUrlDialog;
import com.zenritec.rave.ife.dialog.PasswordDialog;
import com.zenritec.rave.ife.dialog.RestartDialog;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.LanguageResolver;
import com.zenritec.rave.ife.views.DropDownMenu;

import java.util.Locale;

public class BaseActivity extends FragmentHostActivity implements
        View.OnClickListener, ManagedDialog.DialogListener
{
    /**
     * Created lazily in onStart and set back to null in onStop after unregistering, so each
     * start/stop pair registers one receiver instance.
     */
    private ConnectionReceiver connectionReceiver;

    /**
     * Every message dialog is added under the MessageDialog simple-name tag, which is the tag
     * dismissMessageDialog looks it up by.
     */
    private void showDialog(MessageDialog dialog)
    {
        dialog.show(getSupportFragmentManager(), MessageDialog.class.getSimpleName());
    }

    private void dismissMessageDialog()
    {
        // Any earlier message dialog is looked up and dismissed first, so at most one stays
        // under the MessageDialog tag.
        MessageDialog messageDialog = findFragment(MessageDialog.class);
        if (messageDialog != null)
        {
            messageDialog.dismiss();
        }
    }

    /**
     * Replaces the whole task with TermsActivity. NEW_TASK together with CLEAR_TASK removes every
     * existing activity in the task, NO_ANIMATION plus overridePendingTransition(0, 0) suppress
     * the transition, and finish() ends this activity as well.
     */
    private void startTermsActivity()
    {
        Intent intent = new Intent(this, TermsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onDialogPositive(DialogFragment dialog)
    {
        // dismiss() is called on every dialog before branching, including dialog types that
        // neither branch below handles.
        dialog.dismiss();
        // The no-connection dialog's positive action opens the system Wi-Fi settings screen in a
        // new task.
        if (dialog instanceof NoConnectionDialog)
        {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else if (dialog instanceof RestartDialog)
        {
            // Confirming the RestartDialog clears the session and returns to the terms screen
            // through restartApplication.
            restartApplication();
        }
    }

    @Override
    public void onDialogNegative(DialogFragment dialog)
    {
        // Declining either dialog closes this activity; negative responses from other dialog types
        // are ignored, and this method does not dismiss them.
        if (dialog instanceof NoConnectionDialog
                || dialog instanceof RestartDialog)
        {
            finish();
        }
    }
    /**
     * Empty here, so clicks routed to this listener do nothing unless a subclass overrides it.
     */
    @Override
    public void onClick(View view)
    {
    }

    /**
     * Replaces any visible message dialog with a new one carrying the given text.
     */
    public void showMessage(String message)
    {
        dismissMessageDialog();
        showDialog(MessageDialog.newInstance(message));
    }

    /**
     * isTransition is true when called from a connection broadcast and false when called from the
     * status poll in onResume; this base version ignores it.
     */
    protected void onConnected(boolean isTransition)
    {
        // When the device comes back online, any NoConnectionDialog still under its tag is
        // dismissed.
        NoConnectionDialog noConnectionDialog = findFragment(NoConnectionDialog.class);
        if (noConnectionDialog != null)
        {
            noConnectionDialog.dismiss();
        }
    }

    /**
     * showFragment dismisses any existing NoConnectionDialog before adding a new one, so repeated
     * offline notifications leave a single dialog.
     */
    protected void onDisconnected(boolean isTransition)
    {
        showFragment(NoConnectionDialog.class);
    }

    // Volume keys adjust the music stream while audio playback is running
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key-down events change the volume; key-up events skip the switch.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // musicVolume is refreshed from the current stream volume on every press, even
                    // when no audio is playing and the key falls through to the system.
                    AppEnvironment.getInstance().musicVolume =
                            AppEnvironment.getInstance().getAudioManager().getStreamVolume (AudioManager.STREAM_MUSIC);
                    if(isAudioPlaying()) {
                        // Lowers the stream one step with no sound or vibration feedback, then
                        // reads the new level back into musicVolume. Returning true consumes the
                        // key, so the system does not also change the volume.
                        AppEnvironment.getInstance().getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        AppEnvironment.getInstance().musicVolume =
                                AppEnvironment.getInstance().getAudioManager().getStreamVolume (AudioManager.STREAM_MUSIC);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    AppEnvironment.getInstance().musicVolume =
                            AppEnvironment.getInstance().getAudioManager().getStreamVolume (AudioManager.STREAM_MUSIC);
                    if(isAudioPlaying()) {
                        // Mirrors the volume-down case but raises one step; when playback is not
                        // running, break lets super apply its default handling.
                        AppEnvironment.getInstance().getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        AppEnvironment.getInstance().musicVolume =
                                AppEnvironment.getInstance().getAudioManager().getStreamVolume (AudioManager.STREAM_MUSIC);
                        return true;
                    }
                    break;
            }
        }
        // A volume-up release is reported as handled without reaching super; every other event
        // goes to the default dispatch.
        return (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
                || super.dispatchKeyEvent(event);
    }

    // Applies the configured GUI language to the resources when it differs
    public void applyGuiLanguage()
    {
        // The target locale comes from the GUI language setting. Resources are updated only when
        // it differs from the current configuration locale, so the call on every resume changes
        // nothing once the language is applied.
        Locale locale = LanguageResolver.getInstance().getLocale(
                AppEnvironment.getInstance()
                        .language
                        .guiLanguage);
        Configuration config = getResources().getConfiguration();
        if (!config.locale.equals(locale))
        {
            // The JVM default locale and the base context's resources are both switched, so
            // locale-aware formatting and later resource lookups use the GUI language.
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources()
                    .updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    /**
     * Reads the static running flag of AudioPlayerService; dispatchKeyEvent uses the result to
     * decide whether volume keys are consumed.
     */
    protected boolean isAudioPlaying() {
        return AudioPlayerService.running;
    }

    /**
     * Unlike showMessage, the dialog is built with its no-argument constructor, so no message text
     * is passed from here.
     */
    public void showNewMessageDialog() {
        dismissMessageDialog();
        showDialog(new MessageDialog());
    }

    public void showRestartDialog() {
        // An existing RestartDialog is dismissed before the new one is added under the same
        // tag.
        RestartDialog restartDialog = findFragment(RestartDialog.class);
        if (restartDialog != null)
        {
            restartDialog.dismiss();
        }
        RestartDialog dialog = new RestartDialog();
        dialog.show(getSupportFragmentManager(), RestartDialog.class.getSimpleName());
    }

    /**
     * Same dismiss-then-show pattern as showRestartDialog, keyed by the PasswordDialog simple
     * name.
     */
    public void showPasswordDialog() {
        PasswordDialog passwordDialog = findFragment(PasswordDialog.class);
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }

        PasswordDialog newPasswordDialog = new PasswordDialog();
        newPasswordDialog.show(getSupportFragmentManager(), PasswordDialog.class.getSimpleName());

    }

    public boolean isDialogShown() {
        // Every dialog is tagged with its own class name, so any BaseDialog among the fragments
        // counts.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Returns on the first match; an empty fragment list yields false.
            if (fragment instanceof BaseDialog) return true;
        }
        return false;
    }

    public void showOpenUrlDialog() {
        // hideOpenUrlDialog runs first so only one OpenUrlDialog is tagged at a time.
        hideOpenUrlDialog();
        OpenUrlDialog dialog = new OpenUrlDialog();
        dialog.show(getSupportFragmentManager(), OpenUrlDialog.class.getSimpleName());
    }

    public void hideOpenUrlDialog() {
        OpenUrlDialog openUrlDialog = findFragment(OpenUrlDialog.class);
        if (openUrlDialog != null) {
            openUrlDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Lifecycle steps are logged with this activity's toString so they can be traced per
        // instance.
        AppLogger.info("" + this + ": onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A configuration change can bring a different locale in newConfig; the GUI language is
        // re-applied only when it differs from the configured one.
        Locale locale = LanguageResolver.getInstance().getLocale(
                AppEnvironment.getInstance().language.guiLanguage);
        if (!newConfig.locale.equals(locale))
        {
            applyGuiLanguage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so it is in effect when the window is created.
        super.setTheme(R.style.rw_AppThemeRave);

        // BasePlayerActivity keeps its own orientation. Tablets are locked to sensor landscape and
        // other devices to portrait.
        if(!(this instanceof BasePlayerActivity))
            setRequestedOrientation (AppEnvironment.getInstance().isTablet() ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        AppLogger.info("" + this + ": onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu be displayed, but nothing is added to it here.
        return true;
    }

    @Override
    protected void onDestroy ()
    {
        AppLogger.info("" + this + ": onDestroy");
        super.onDestroy ();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppLogger.info("" + this + ": onPause");
        // Pairing is reset on every pause and resumed in onResume, so the two calls always come in
        // that pair across the activity's lifecycle.
        PairingManager.getInstance().reset();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLogger.info("" + this + ": onResume");

        // Connectivity is polled on each resume because connection broadcasts are only received
        // between onStart and onStop; false marks the call as a poll rather than a transition.
        if (AppEnvironment.getInstance().refreshNetworkStatus(getApplicationContext()))
        {
            onConnected(false);
        } else
        {
            onDisconnected(false);
        }

        // Re-applied on each resume so that a language change made while another activity was in
        // front takes effect here.
        applyGuiLanguage();
        PairingManager.getInstance().resume();
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        AppLogger.info("" + this + ": onStart");
        super.onStart();

        if (connectionReceiver == null)
        {
            connectionReceiver = new BaseActivity.ConnectionReceiver();
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this app process;
        // ConnectionReceiver maps these two actions to the connectivity hooks.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenritec.rave.ife.receiver.action.connection.online");
        intentFilter.addAction("com.zenritec.rave.ife.receiver.action.connection.offline");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onStop()
    {
        AppLogger.info("" + this + ": onStop");

        // Unregistering here matches registration in onStart, so no connection callbacks arrive
        // after the activity stops.
        if (connectionReceiver != null)
        {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // On regaining window focus the static reference to an open drop-down menu is cleared, so
        // no menu is treated as open afterwards.
        if (DropDownMenu.openMenu != null && hasFocus)
        {
            DropDownMenu.openMenu = null;
        }
    }

    public void resetApplication()
    {
        AppLogger.info("" + this + ": resetApplication");
        // resetState(false) is applied to the environment instead of clearing the session, then
        // the task is replaced with TermsActivity.
        AppEnvironment.getInstance().resetState(false);
        startTermsActivity();
    }

    public void restartApplication()
    {
        AppLogger.info("" + this + ": restartApplication");
        // Clears the session before starting over at TermsActivity; called on RestartDialog
        // confirmation and by MainActivity2 on service status changes.
        AppEnvironment.getInstance().clearSession();
        startTermsActivity();
    }

    /**
     * Maps the two local connection broadcasts to onConnected and onDisconnected with isTransition
     * true; any other action is ignored.
     */
    private class ConnectionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenritec.rave.ife.receiver.action.connection.online".equals(action))
            {
                onConnected(true);
            } else if ("com.zenritec.rave.ife.receiver.action.connection.offline".equals(action))
            {
                onDisconnected(true);
            }
        }
    }
}
