/*
 * Drives an on-screen audio player for the track held in the shared playback state from
 * AppEnvironment. It inflates a layout chosen by a subclass, shows the current track's title,
 * artist and album, and sends resume, pause and track-change requests to AudioPlayerService. While
 * the fragment is resumed, a private receiver turns local broadcasts into calls to overridable
 * hooks such as onTrackChanged and onPlayerStateChanged. The previous, play/pause and next buttons
 * dim when pressed and act on release when the release point is still inside the bounds saved at
 * press. Subclasses supply the layout and progress handling.
 */
package com.zenritec.rave.ife.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.views.ArtworkTarget.ArtworkCallback;

public abstract class AudioPlayerFragment extends MediaDetailsFragment
		implements View.OnClickListener, ArtworkCallback {
	protected ProgressBar progressBar;
	protected ImageView artworkImage, playPauseButton, artworkMirror, previousButton, nextButton;
	protected TextView titleView, artistView;
	protected int primaryTextColor, secondaryTextColor;
	/**
	 * Each rectangle is in parent coordinates and is captured on ACTION_DOWN, then tested on
	 * ACTION_UP.
	 */
	private Rect previousBounds, playPauseBounds, nextBounds;

	/**
	 * Stays null when onViewCreated returns early for missing media, so onResume and onPause then
	 * skip registration.
	 */
	private PlaybackReceiver receiver;

	/**
	 * Every view id looked up in onCreateView must exist in this layout, or findViewById leaves
	 * the matching field null.
	 */
	protected abstract int getLayoutId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View detailsView = inflater.inflate(getLayoutId(), container, false);
		// media is an inherited field and is taken from the shared playback state, not from
		// fragment arguments.
		media = AppEnvironment.getInstance().getAudioPlaybackState().media;
		// image progress
		progressBar = (ProgressBar) detailsView.findViewById(R.id.rw_aplayer_image_progress);
		// track title
		titleView = (TextView) detailsView.findViewById(R.id.rw_aplayer_title);
		FontUtils.applyFont(titleView, ServerConfig.regularFontFile);
		// artist
		artistView = (TextView) detailsView.findViewById(R.id.rw_aplayer_artist);
		FontUtils.applyFont(artistView, ServerConfig.regularFontFile);
		// previous button
		previousButton = (ImageView) detailsView.findViewById(R.id.rw_aplayer_previous);
		// play button
		playPauseButton = (ImageView) detailsView.findViewById(R.id.rw_aplayer_play_pause);
		// next button
		nextButton = (ImageView) detailsView.findViewById(R.id.rw_aplayer_next);
		// image view
		artworkImage = (ImageView) detailsView.findViewById(R.id.rw_aplayer_image);
		// image mirror
		artworkMirror = (ImageView) detailsView.findViewById(R.id.rw_aplayer_image_mirror);

		return detailsView;
	}

	@Override
	public void onArtworkLoaded(Drawable result) {
		// Layouts without a mirror view still show artwork and simply get no reflection.
		if ((result != null) && (artworkMirror != null)) {
			applyReflection(result, artworkMirror);
		}
	}

	/**
	 * Both start and failure need no work here and exist only to satisfy ArtworkCallback.
	 */
	@Override
	public void onArtworkLoadStarted() {
	}

	@Override
	public void onArtworkLoadFailed() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AudioPlaybackState playbackState = getPlaybackState();
		// Returning here skips both the artwork load and receiver creation, so no broadcasts are
		// received while resumed.
		if (playbackState == null || playbackState.media == null) {
			return;
		}

		String posterUrl = playbackState.media.getPosterUrl();
		// A null or empty poster URL leaves the artwork view as laid out.
		if (!TextUtils.isEmpty(posterUrl) && (artworkImage != null)) {
			ImageLoader.loadImage(posterUrl, artworkImage, progressBar, this);
		}

		// Created here but only registered and unregistered in onResume() and onPause(), so broadcasts arrive
		// only between those calls.
		receiver = new PlaybackReceiver();
	}
	
	private class PlaybackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action matched here must also be added to the filter in onResume(), or it is never
			// delivered.
			switch (intent.getAction()) {
			case "com.siemens.m4x.airtransat.services.action.PLAY_FINISHED":
				onPlaybackFinished();
				break;
			case "com.siemens.m4x.airtransat.services.action.PLAYER_STATE_CHANGED":
				onPlayerStateChanged();
				break;
			case "com.siemens.m4x.airtransat.services.action.PLAYER_TRACK_CHANGED":
				onTrackChanged();
				break;
			case "com.siemens.m4x.airtransat.services.action.PLAYER_SEEK_COMPLETE":
				onSeekComplete();
				break;
			case "com.siemens.m4x.airtransat.services.action.POST_PROGRESS":
				onPostProgress();
				break;
			}
		}
	};

	@Override
	protected int getMirrorHeight() {
		return getResources().getDimensionPixelSize(R.dimen.rw_details_audio_image_mirror_height);
	}

	/**
	 * Forwarded only when the inherited listener is set; otherwise the finished broadcast is
	 * dropped.
	 */
	private void onPlaybackFinished() {
		if (listener != null) {
			listener.onPlaybackFinished();
		}
	}

	protected void onTrackChanged() {
		updateTrackInfo();
	}

	protected void onSeekComplete() {
		// The shared seeking flag is also cleared in onResume, because a seek-complete broadcast
		// sent while paused is missed.
		getPlaybackState().isSeeking = false;
	}

	protected void onPlayerStateChanged() {
		updatePlayPauseState();
	}
	
	protected abstract void onPostProgress();

	protected void updateTrackInfo() {
		AudioPlaybackState playbackState = getPlaybackState();

		// mediaInfo is dereferenced only when a current track exists, so media must be non-null in
		// that case.
		Media mediaInfo = playbackState.media;
		MediaAsset track = playbackState.getCurrentTrack();
		if (track != null) {
			// update track title
			if (!TextUtils.isEmpty(track.title)) {
				// An empty track title leaves whatever text the view already shows.
				titleView.setText(Html.fromHtml(track.title));
			}
			// update track artist and album title
			String artistTitle = TextUtils.isEmpty(track.artists) ? mediaInfo.artists
					: track.artists;
			// Example: track artists "X" and album title "Y" give "X - Y". Empty track artists
			// fall back to the media's artists.
			if (!TextUtils.isEmpty(mediaInfo.title)) {
				artistTitle = artistTitle + " - " + mediaInfo.title;
			}
			if (!TextUtils.isEmpty(artistTitle)) {
				artistView.setText(Html.fromHtml(artistTitle));
			}
		}

		// Runs even without a current track, so the button still reflects the player state.
		updatePlayPauseState();
	}

	protected AudioPlaybackState getPlaybackState() {
		return AppEnvironment.getInstance().getAudioPlaybackState();
	}

	protected void updatePlayPauseState() {
		// The button is selected while playback is paused.
		playPauseButton.setSelected(getPlaybackState().isPaused());
	}

	protected void startPlayback() {
		// getActivity() is null once the fragment is detached, so this must only run while
		// attached.
		AudioPlayerService.resume(getActivity().getApplicationContext());
	}

	protected void pausePlayback() {
		AudioPlayerService.pause(getActivity().getApplicationContext());
	}

	/**
	 * A direction with no track is disabled and dimmed to half opacity, so a tap on it does
	 * nothing.
	 */
	protected void updateNavigationButtons() {
		if (getPlaybackState().hasNextTrack()) {
			nextButton.setEnabled(true);
			nextButton.setAlpha(1.0f);
		} else {
			nextButton.setEnabled(false);
			nextButton.setAlpha(0.5f);
		}
		if (getPlaybackState().hasPrevTrack()) {
			previousButton.setEnabled(true);
			previousButton.setAlpha(1.0f);
		} else {
			previousButton.setEnabled(false);
			previousButton.setAlpha(0.5f);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true on ACTION_DOWN is what makes the same view receive the later ACTION_UP.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v.getId() == R.id.rw_aplayer_previous) {
				previousButton.setAlpha(0.5f);
				// Bounds come from getLeft and getTop, so they are relative to the button's
				// parent.
				previousBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			} else if (v.getId() == R.id.rw_aplayer_play_pause) {
				playPauseButton.setAlpha(0.5f);
				playPauseBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			} else if (v.getId() == R.id.rw_aplayer_next) {
				nextButton.setAlpha(0.5f);
				nextBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			} else {
				break;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (v.getId() == R.id.rw_aplayer_previous) {
				previousButton.setAlpha(1.0f);
				// The event's coordinates are view-local, so the view's offset is added first.
				// Example: a button at left 100, top 20 released at (30, 10) tests (130, 30). Null
				// bounds mean no press was recorded, and the action runs anyway.
				if ((previousBounds == null) || (previousBounds.contains(
						v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))) {
					playPrevious();
				}
			} else if (v.getId() == R.id.rw_aplayer_play_pause) {
				playPauseButton.setAlpha(1.0f);
				if ((playPauseBounds == null) || (playPauseBounds.contains(
						v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))) {
					togglePlayPause();
				}
			} else if (v.getId() == R.id.rw_aplayer_next) {
				nextButton.setAlpha(1.0f);
				if ((nextBounds == null) || (nextBounds.contains(v.getLeft() + (int) event.getX(),
						v.getTop() + (int) event.getY()))) {
					playNext();
				}
			} else {
				break;
			}
			return true;
		}
		// other views and actions are handled by the base class
		return super.onTouch(v, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// add button listener
		playPauseButton.setOnTouchListener(this);
		// register broadcast receiver
		if (receiver != null) {
			// Each action added here must have a case in PlaybackReceiver to have any effect.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.siemens.m4x.airtransat.services.action.PLAY_FINISHED");
			intentFilter.addAction("com.siemens.m4x.airtransat.services.action.POST_PROGRESS");
			intentFilter.addAction("com.siemens.m4x.airtransat.services.action.PLAYER_TRACK_CHANGED");
			intentFilter.addAction("com.siemens.m4x.airtransat.services.action.PLAYER_STATE_CHANGED");
			intentFilter.addAction("com.siemens.m4x.airtransat.services.action.PLAYER_SEEK_COMPLETE");
			android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
		}
		// seeking is complete
		getPlaybackState().isSeeking = false;
		// The shown track may have changed while paused, so the views are refreshed from the
		// shared state on every resume.
		updateTrackInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		// remove button listener
		playPauseButton.setOnTouchListener(null);
		// unregister broadcast receiver
		if (receiver != null) {
			android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
	}

	private void togglePlayPause() {
		timber.log.Timber.d("Pressed play or pause button!");
		// When the state is neither paused nor playing, the press does nothing.
		if (getPlaybackState().isPaused()) {
			startPlayback();
		} else if (getPlaybackState().isPlaying()) {
			pausePlayback();
		}
	}

	private void playNext() {
		timber.log.Timber.d("Pressed next button!");
		// The service is told only when the shared state actually moved to another track. The
		// buttons are refreshed either way.
		if (getPlaybackState().setNextTrack()) {
			AudioPlayerService.trackChanged(getActivity().getApplicationContext());
		}
		updateNavigationButtons();
	}

	private void playPrevious() {
		timber.log.Timber.d("Pressed previous button!");
		// Same as playNext: a false return from setPrevTrack leaves the service untouched.
		if (getPlaybackState().setPrevTrack()) {
			AudioPlayerService.trackChanged(getActivity().getApplicationContext());
		}
		updateNavigationButtons();
	}
}
