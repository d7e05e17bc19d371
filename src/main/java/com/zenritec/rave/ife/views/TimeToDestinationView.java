/*
 * Controller over an existing view hierarchy that shows the flight time remaining and, on tablets,
 * the distance flown on two stacked seek bars. Values come from AppEnvironment's configuration
 * through loadFromModel, or from setValues, and updateViews writes them out only while that
 * configuration exists. refresh also makes this object the overlay's click listener, so taps reach
 * the OnTtdClickListener only after a refresh and until clearListener. The constructor loads
 * values but draws nothing; the text and bars are filled on the first refresh or setValues.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.ife.common.util.time.TimeFormatter;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

import logging.core.AppLogger;

/**
 * Drives the time-to-destination widget: duration text, and on tablets a progress bar that the user
 * cannot drag.
 */
public class TimeToDestinationView implements View.OnClickListener {

	private TextView durationText;
	private SeekBar bottomSeekBar;
	private SeekBar topSeekBar;
	/**
	 * These keep the last known numbers, since loadFromModel leaves them untouched when there is
	 * no configuration.
	 */
	private int timeToDestination = 0;
	private int distanceLeft = 0;
	private int cityPairDistance = 0;
	private View overlay;
	private OnTtdClickListener listener;

	public TimeToDestinationView(View view, Context context) {
		durationText = (TextView) view.findViewById(R.id.rw_flight_duration_text);
		FontUtils.applyFont(durationText, ServerConfig.regularFontFile);
		durationText.setTextColor(ThemeUtils.resolveColor(context, UiResourceKey.COLOR_ACTION_BAR_TEXT));
		overlay = view.findViewById(R.id.rw_ttd_overlay);
		// On tablets, the bottom bar draws the flown/remaining track. The top bar has a transparent
		// track and shows only the airplane as its thumb.
		if (AppEnvironment.getInstance().isTablet()) {
			ImageView startPointImage = (ImageView) view.findViewById(R.id.rw_flight_duration_left_icon);
			ImageView endPointImage = (ImageView) view.findViewById(R.id.rw_flight_duration_right_icon);
			ThemeUtils.setImageThemed(startPointImage, UiResourceKey.TTD_START_POINT_ICON);
			ThemeUtils.setImageThemed(endPointImage, UiResourceKey.TTD_END_POINT_ICON);
			bottomSeekBar = (SeekBar) view.findViewById(R.id.rw_flight_duration_seek_bar_bottom);
			topSeekBar = (SeekBar) view.findViewById(R.id.rw_flight_duration_seek_bar_top);
			final int transparent = view.getContext().getResources().getColor(android.R.color.transparent);
			bottomSeekBar.setProgressDrawable(ThemeUtils.createLayerDrawable(view.getContext(), UiResourceKey
					.COLOR_TTD_FLIGHT_NORMAL, UiResourceKey.COLOR_TTD_FLIGHT_ACTIVE));
			topSeekBar.setProgressDrawable(ThemeUtils.createProgressDrawable(view.getContext(), transparent,
					transparent));
			topSeekBar.setThumb(ThemeUtils.resolveDrawable(view.getContext(), UiResourceKey.TTD_AIRPLANE_ICON));
			bottomSeekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			topSeekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		} else {
			ImageView icon = (ImageView) view.findViewById(R.id.rw_flight_duration_icon);
			ThemeUtils.setImageThemed(icon, UiResourceKey.TTD_AIRPLANE_ICON);
		}
		// Values are loaded but the views are not updated here.
		loadFromModel();
		view.setVisibility(View.VISIBLE);
	}

	private void loadFromModel() {
		if (AppEnvironment.getInstance().configuration != null) {
			timeToDestination = AppEnvironment.getInstance().configuration.timeToDestination;
			cityPairDistance = AppEnvironment.getInstance().configuration.cityPairDistance;
			distanceLeft = AppEnvironment.getInstance().configuration.distanceToDestination;
		}
	}

	private void updateViews() {
		// Checked even when values came from setValues, so without a configuration setValues
		// stores the numbers but shows nothing.
		if (AppEnvironment.getInstance().configuration == null) {
			AppLogger.info("model not available, nothing to update in TTD view");
			return;
		}

		// progress is the distance already flown
		int distanceFlown = cityPairDistance - distanceLeft;
		durationText.setText(TimeFormatter.formatTime(timeToDestination));
		// The bars are bound only on tablets and stay null otherwise.
		if (bottomSeekBar != null && topSeekBar != null) {
			// The maximum is only set when it changes; both bars share it so the airplane thumb
			// lines up with the track.
			if (bottomSeekBar.getMax() != cityPairDistance) {
				bottomSeekBar.setMax(cityPairDistance);
			}
			if (topSeekBar.getMax() != cityPairDistance) {
				topSeekBar.setMax(cityPairDistance);
			}
			bottomSeekBar.setProgress(distanceFlown);
			topSeekBar.setProgress(distanceFlown);
		}
	}

	public void refresh() {
		loadFromModel();
		updateViews();
		// Attached on every refresh, so a refresh undoes a previous clearListener.
		overlay.setOnClickListener(this);
	}

	public void setValues(int timeToDestination, int distanceToDestination, int cityPairDistance) {
		// Negative arguments keep the current value; setValues(-1, 900, -1) changes only the
		// distance left.
		if (timeToDestination > -1) {
			this.timeToDestination = timeToDestination;
		}
		if (distanceToDestination > -1) {
			this.distanceLeft = distanceToDestination;
		}
		if (cityPairDistance > -1) {
			this.cityPairDistance = cityPairDistance;
		}
		updateViews();
	}

	public void setListener(OnTtdClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the overlay's click handler is removed; the listener field is kept, so the next refresh
	 * restores forwarding.
	 */
	public void clearListener() {
		overlay.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onTtdClicked();
		}
	}

	public interface OnTtdClickListener {
		void onTtdClicked();
	}
}
