/*
 * Mini audio player bar built on the full player fragment: it swaps in a compact layout, restyles
 * the title, artist and buttons from theme keys, and adds an ellipsis button. Clicks on the title
 * or artist ask the listener to play, and the ellipsis asks it for info. These three click
 * listeners are attached in onResume and removed in onPause, so they fire only while the fragment
 * is resumed.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class AudioPlayerMiniFragment extends AudioPlayerFragment {

    /**
     * Looked up from the inflated view in onCreateView and wired to clicks between onResume and
     * onPause.
     */
    private ImageView ellipsisButton;

    @Override
    protected int getLayoutId() {
        return R.layout.rw_fragment_audio_player_mini;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            ellipsisButton = (ImageView) view.findViewById(R.id.rw_aplayer_ellipsis_button);
        }

        // Theme colors are stored in the inherited fields as well as applied, so the mini-bar
        // values stay on the fragment after creation.
        primaryTextColor = ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_AUDIO_PLAYING_PRIMARY_TEXT_COLOR);
        titleView.setTextColor(primaryTextColor);

        secondaryTextColor = ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_AUDIO_PLAYING_SECONDARY_TEXT_COLOR);
        artistView.setTextColor(secondaryTextColor);

        final UiResourceKey ellipsisRes = UiResourceKey.AUDIO_PLAYING_BAR_MENU_BUTTON;
        final UiResourceKey playRes = UiResourceKey.AUDIO_PLAYING_BAR_PLAY_BUTTON;
        final UiResourceKey pauseRes = UiResourceKey.AUDIO_PLAYING_BAR_PAUSE_BUTTON;

        ellipsisButton.setImageDrawable(ThemeUtils.resolveDrawable(getActivity(), ellipsisRes));

        // The first icon is a two-state drawable built from the pause and play keys;
        // updatePlayPauseState later replaces it with a single resolved icon.
        playPauseButton.setImageDrawable(ThemeUtils.createStateDrawable(getActivity(), pauseRes, playRes));

        return view;
    }

    @Override
    protected void loadBackground(View view) {
        // Marking the root clickable makes it consume touches, so taps on empty parts of the bar
        // do not reach views underneath.
        ThemeUtils.setupAudioMiniBg((ImageView) view.findViewById(R.id.rw_details_background));
        view.setClickable(true);
    }

    /**
     * Puts the play/pause button back to full opacity, whatever alpha it was left at.
     */
    public void resetAlpha() {
        playPauseButton.setAlpha(1.0f);
    }

    /**
     * Left empty, so the mini bar does no work on this hook.
     */
    @Override
    protected void onPostProgress() {

    }

    @Override
    protected void updatePlayPauseState() {
        // The icon shows the action the button will take: the pause icon while playing, otherwise
        // the play icon.
        UiResourceKey playIcon = getPlaybackState().isPlaying()
                ? UiResourceKey.AUDIO_PLAYING_BAR_PAUSE_BUTTON : UiResourceKey.AUDIO_PLAYING_BAR_PLAY_BUTTON;
        playPauseButton.setImageDrawable(ThemeUtils.resolveDrawable(getActivity(), playIcon));
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first for every click; only the title, artist and ellipsis ids get
        // extra handling here, and each request is dropped when no listener is set.
        super.onClick(v);

        if (v.getId() == R.id.rw_aplayer_title || v.getId() == R.id.rw_aplayer_artist) {
            if (listener != null) {
                listener.onPlayRequested();
            }
        }
        else if (v.getId() == R.id.rw_aplayer_ellipsis_button) {
            if (listener != null) {
                listener.onInfoRequested();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ellipsisButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        artistView.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ellipsisButton.setOnClickListener(null);
        titleView.setOnClickListener(null);
        artistView.setOnClickListener(null);
    }
}
