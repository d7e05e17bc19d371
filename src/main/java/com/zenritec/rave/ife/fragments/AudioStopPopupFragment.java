/*
 * Shows a popup with two buttons that decide whether audio playback ends. Stop asks
 * AudioPlayerService to stop through the application context and then calls
 * listener.onStopRequested; cancel only calls listener.onCancelRequested. Either notification is
 * skipped while listener is null. Click listeners are attached in onResume and cleared in onPause,
 * so button presses are handled only while the popup is resumed.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class AudioStopPopupFragment extends MediaDetailsFragment {

    private Button stopButton;
    private Button cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates its own layout directly without calling super.onCreateView, and gives both
        // buttons the themed primary text color.
        View v = inflater.inflate(R.layout.rw_fragment_audio_player_popup, container, false);

        stopButton = (Button) v.findViewById(R.id.rw_stop_audio_button);
        stopButton.setTextColor(ThemeUtils.resolveColor(getContext(),
                                                        UiResourceKey.COLOR_AUDIO_PLAYING_PRIMARY_TEXT_COLOR));

        cancelButton = (Button) v.findViewById(R.id.rw_cancel_aplayer_popup_button);
        cancelButton.setTextColor(ThemeUtils.resolveColor(getContext(),
                                                          UiResourceKey.COLOR_AUDIO_PLAYING_PRIMARY_TEXT_COLOR));

        return v;
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);

        if (v.getId() == R.id.rw_stop_audio_button) {
            // Playback is stopped before the listener hears about it, so the stop is sent even
            // when no listener is set.
            AudioPlayerService.stop(getContext().getApplicationContext());
            if (listener != null) {
                listener.onStopRequested();
            }
        } else if (v.getId() == R.id.rw_cancel_aplayer_popup_button) {
            if (listener != null) {
                listener.onCancelRequested();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        stopButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
    }
}
