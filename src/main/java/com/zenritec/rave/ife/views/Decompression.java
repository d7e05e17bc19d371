/*
 * Full-screen decompression overlay built on OverlayView: applyTheme colors the dimmed background
 * and the banner and sets its text, and show and hide wrap the base behaviour with a remote log
 * entry. The string is resolved again on every show.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.util.AttributeSet;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.RemoteLogSender;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class Decompression extends OverlayView {

	public Decompression(Context context) {

		super(context);
	}

	public Decompression(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public Decompression(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}


	@Override
	protected int getLayoutId() {

		return R.layout.rw_view_decompression;
	}

	@Override
	protected void applyTheme() {

		backgroundView.setBackgroundColor(ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_PA_BACKGROUND));
		textView.setBackgroundColor(ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_PA_OVERLAY));
		textView.setTextColor(ThemeUtils.resolveColor(getContext(), UiResourceKey.COLOR_PA_TEXT));
		textView.setText(ThemeUtils.resolveString(getContext(), UiResourceKey.STR_DECOMPRESSION));
	}

	@Override
	public void show(boolean animated) {

		// The entry is sent before the base show runs, so it is logged whether or not the show is
		// animated.
		RemoteLogSender.send("showing DECOMPRESSION in Decompression.show()");
		textView.setText(ThemeUtils.resolveString(getContext(), UiResourceKey.STR_DECOMPRESSION));
		super.show(animated);
	}

	@Override
	public void hide(boolean animated) {

		// The base hide runs first, so for an animated hide the log entry goes out as the slide
		// starts, not when it ends; the hide(false) issued during construction is logged as well,
		// because hide is overridden.
		super.hide(animated);
		//Call when decompression symbol hide from the screen
		RemoteLogSender.send("hide DECOMPRESSION in Decompression.hide()");
	}
}
