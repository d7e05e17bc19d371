/*
 * Overlay that shows the deactivation message and tells the hosting Context, when it implements
 * the listener interface, as the message appears and goes. The OverlayView constructor inflates
 * the layout and calls applyTheme, which picks up the listener, and then calls hide(false). When
 * an animated show completes, onShowFinished schedules an animated hide after AppEnvironment's
 * timeout and clears deactivationPending at that moment. messageShown is set by show and cleared
 * when either kind of hide finishes.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.util.AttributeSet;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;

import logging.core.AppLogger;

public class Deactivation extends OverlayView {
	/**
	 * Stays true during an animated hide's 400 ms slide, because it is cleared in onHideFinished
	 * rather than in hide.
	 */
	private boolean messageShown = false;

	/**
	 * Has no initializer, so the value applyTheme assigns while the superclass constructor runs is
	 * kept once this class's field initializers run.
	 */
	private OnMessageVisibilityListener listener;

	public Deactivation(Context context) {
		super(context);
	}

	public Deactivation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Deactivation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.rw_view_deactivation;
	}

	@Override
	protected void applyTheme() {
		try {
			// If the Context does not implement the interface, the cast throws, listener stays
			// null, and show and hide skip their callbacks.
			listener = (OnMessageVisibilityListener) getContext();
		} catch (ClassCastException e) {
			AppLogger.error(e, "context(" + getContext().toString() + ") is not implements OnDeactivationMessageVisibilityChanged interface");
		}
		textView.setBackgroundColor(ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_PA_OVERLAY));
		textView.setTextColor(ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_PA_TEXT));
		textView.setText(ThemeUtils.resolveString(getContext(), UiResourceKey.STR_DEACTIVATION_MESSAGE));
	}

	@Override
	protected void onShowFinished() {
		super.onShowFinished();
		// Runs only after an animated show, because OverlayView calls onShowFinished only on that
		// path. The delay is AppEnvironment timeout in milliseconds, and deactivationPending is cleared
		// together with the hide.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideAnimated();
				AppEnvironment.getInstance().deactivationPending = false;
			}
		}, AppEnvironment.getInstance().timeout);
	}

	@Override
	protected void onHideFinished() {
		super.onHideFinished();
		messageShown = false;
	}

	@Override
	public void show(boolean animated) {
		// The listener is told before the text is reloaded and the base show starts, so it hears
		// about the message before any animation begins.
		if (listener != null) {
			listener.onMessageShown();
		}
		messageShown = true;
		textView.setText(ThemeUtils.resolveString(getContext(), UiResourceKey.STR_DEACTIVATION_MESSAGE));
		super.show(animated);
	}

	@Override
	public void hide(boolean animated) {
		super.hide(animated);
		// Only animated hides are reported, so the hide(false) issued during construction and any
		// other instant hide stay silent.
		if (animated && listener != null) {
			listener.onMessageHidden();
		}
	}


	public boolean isMessageShown() {
		return messageShown;
	}

	public interface OnMessageVisibilityListener {
		void onMessageShown();
		void onMessageHidden();
	}
}
