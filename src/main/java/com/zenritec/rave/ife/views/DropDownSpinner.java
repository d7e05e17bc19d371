package com.zenritec.rave.ife.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner used by DropDownMenu. It must stay a plain Spinner in dropdown mode, because DropDownMenu
 * reads the popup from Spinner by reflection.
 */
public class DropDownSpinner extends Spinner {

	public DropDownSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Public, so DropDownMenu.reset() can close an open popup.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
