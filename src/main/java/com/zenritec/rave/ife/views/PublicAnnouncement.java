/*
 * Full-screen public announcement overlay on OverlayView: applyTheme colors the dimmed background
 * and banner and sets the announcement text, which show resolves again each time, and show and
 * hide each send a remote log entry around the base behaviour.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.util.AttributeSet;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.RemoteLogSender;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class PublicAnnouncement extends OverlayView {

	public PublicAnnouncement(Context context) {

		super(context);
	}

	public PublicAnnouncement(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public PublicAnnouncement(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}


	@Override
	protected int getLayoutId() {

		return R.layout.rw_view_pa;
	}

	@Override
	protected void applyTheme() {

		backgroundView.setBackgroundColor(ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_PA_BACKGROUND));
		textView.setBackgroundColor(ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_PA_OVERLAY));
		textView.setTextColor(ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_PA_TEXT));
		textView.setText(ThemeUtils.resolveString(getContext(), UiResourceKey.STR_PUBLIC_ANNOUNCEMENT));
	}

	@Override
	public void show(boolean animated) {

		// Logged before the base show runs, for both animated and instant shows.
		RemoteLogSender.send("showing PA in PublicAnnouncement.show()");
		textView.setText(ThemeUtils.resolveString(getContext(), UiResourceKey.STR_PUBLIC_ANNOUNCEMENT));
		super.show(animated);
	}

	@Override
	public void hide(boolean animated) {

		// For an animated hide the log goes out when the slide starts; the hide(false) made during
		// construction also logs, since hide is overridden.
		super.hide(animated);
		//Call when PA symbol hide from the screen
		RemoteLogSender.send("hide PA in PublicAnnouncement.hide()");
	}
}
