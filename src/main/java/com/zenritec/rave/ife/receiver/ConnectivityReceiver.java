/*
 * Handles system connectivity broadcasts and stores the new online status in the shared
 * AppEnvironment instance. When that status differs from the stored one and this app's package is
 * in the foreground, it sends a local online or offline broadcast. The foreground check uses
 * processes at foreground importance above KITKAT_WATCH, and the top task's activity on older
 * levels.
 */
package com.zenritec.rave.ife.receiver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import timber.log.Timber;

import com.zenritec.rave.ife.application.AppEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Collects every package of every process that the ActivityManager reports at foreground
     * importance; the HashSet drops duplicates when several processes share a package.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String[] getForegroundPackages(ActivityManager am) {
        Set<String> foregroundPackages = new HashSet<>();
        List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (RunningAppProcessInfo process : processes) {
            // Checking IMPORTANCE_FOREGROUND results of running apps.
            if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                foregroundPackages.addAll(Arrays.asList(process.pkgList));
            }
        }

        return foregroundPackages.toArray(new String[foregroundPackages.size()]);
    }

    private String[] getTopActivityPackage(ActivityManager activityManager) {
        // Takes the single most recent task and returns its top activity's package as a
        // one-element array; get(0) needs the task list to be non-empty.
        return new String[]{activityManager.getRunningTasks(1).get(0)
                .topActivity.getPackageName()};
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }
        // Without an application environment there is no stored status to compare with, so the
        // call is dropped.
        if (AppEnvironment.getInstance() == null) {
            Timber.d("Active application not found. Ignoring receiver call.");
            return;
        }
        boolean isOnline = AppEnvironment.getInstance().isNetworkAvailable(context);
        Timber.i("action: android.net.conn.CONNECTIVITY_CHANGE received with status: " + (isOnline ? "connected" : "connection lost"));
        // Only a change from the stored value triggers work, so repeated broadcasts with the same
        // status send nothing locally.
        if (AppEnvironment.getInstance().networkAvailable != isOnline) {
            AppEnvironment.getInstance().networkAvailable = isOnline;

            final ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            final String packages[];
            // SDK levels above KITKAT_WATCH, that is Lollipop and later, read the process list;
            // earlier levels read the running task.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                packages = getForegroundPackages(activityManager);
            } else {
                packages = getTopActivityPackage(activityManager);
            }

            boolean foreground = false;

            if (packages != null) {
                for (String p : packages) {
                    if (p.equals(context.getApplicationContext()
                            .getPackageName()))
                        foreground = true;
                }
            }
            // The stored status was updated above even when the app is not in the foreground, so
            // only the local relay is skipped, and a later change is still compared against the
            // new value.
            if (foreground) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent(isOnline ? "com.zenritec.rave.ife.receiver.action.connection.online"
                                : "com.zenritec.rave.ife.receiver.action.connection.offline"));
            }
        }
    }
}
