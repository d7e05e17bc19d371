package com.zenritec.rave.ife.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Passes the system's "audio becoming noisy" (headphones unplugged) on to the audio service as its
 * local action.
 */
public class AudioNoisyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.siemens.m4x.airtransat.utils.action.ACTION_AUDIO_BECOMING_NOISY"));
        }
    }
}
