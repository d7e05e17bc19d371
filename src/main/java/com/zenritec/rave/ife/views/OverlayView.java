/*
 * Base for full-screen overlays made of a dimmed background view and a text banner. Construction
 * inflates the subclass layout, binds both views, runs applyTheme, applies the font and hides
 * without animation. show makes both visible, blocks touches to views below and brings the banner
 * to y 0, sliding it over 400 ms when animated. hide releases the touch handlers, moves the banner
 * up by its height and fades the background out. onShowFinished runs only after an animated show,
 * onHideFinished after every hide.
 */
package com.zenritec.rave.ife.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;

public abstract class OverlayView extends FrameLayout {

	protected View backgroundView;
	protected TextView textView;

	public OverlayView(Context context) {
		super(context);
		init();
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		// In the layout editor nothing is inflated, and both view fields stay null.
		if (!isInEditMode()) {
			inflate(getContext(), getLayoutId(), this);

			backgroundView = findViewById(R.id.rw_background_view);
			textView = (TextView) findViewById(R.id.rw_text_view);
			// Runs inside the constructor, before subclass field initializers and constructor
			// bodies, so overrides may rely only on backgroundView and textView.
			applyTheme();
			FontUtils.applyFont(textView, ServerConfig.regularFontFile);
			// hide is overridable, so subclass versions already run during construction.
			hide(false);
		}
	}

	public void show(boolean animated) {
		// The empty click listener and the touch listener that returns true keep taps on the
		// background from reaching views beneath the overlay while it is shown.
		backgroundView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		backgroundView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		textView.setVisibility(VISIBLE);
		backgroundView.setVisibility(VISIBLE);
		if (animated) {
			textView.animate().y(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					onShowFinished();
				}
			});
			backgroundView.setAlpha(0);
			// Clearing the listener removes the one a hide set on this animator, so the end of the
			// fade-in does not set the background GONE.
			backgroundView.animate().alpha(1f).setDuration(400).setListener(null);
		} else {
			textView.setY(0);
			backgroundView.setAlpha(1f);
		}
	}

	public void hide(boolean animated) {
		backgroundView.setOnClickListener(null);
		backgroundView.setOnTouchListener(null);
		// The off-screen position is minus the banner height; an 80 px banner gives -80.
		float y = -getContext().getResources().getDimensionPixelSize(R.dimen.rw_overlay_text_view_height);
		if (animated) {
			textView.animate().y(y).setDuration(400).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					textView.setVisibility(GONE);
					onHideFinished();
				}
			});
			backgroundView.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					backgroundView.setVisibility(GONE);
				}
			});
		} else {
			// Sets the same end state as the animated path at once and calls onHideFinished
			// directly.
			backgroundView.setVisibility(GONE);
			backgroundView.setAlpha(0);
			textView.setVisibility(GONE);
			textView.setY(y);
			onHideFinished();
		}
	}

	/**
	 * No-argument form, usable from a Runnable as Deactivation does.
	 */
	public void hideAnimated() {
		hide(true);
	}

	protected void onShowFinished() {

	}

	protected void onHideFinished() {

	}

	protected abstract int getLayoutId();

	protected abstract void applyTheme();
}
