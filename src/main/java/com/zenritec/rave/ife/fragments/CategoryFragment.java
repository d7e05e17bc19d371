/*
 * Holds the Category shown by a fragment and reports it to an optional listener each time the view
 * is created. The category and listener must be set before the view is created to be reported.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.View;

import com.zenritec.rave.ife.models.Category;

public class CategoryFragment extends android.support.v4.app.Fragment {
	protected Category category;
	/**
	 * Optional. When it is null, onViewCreated reports nothing.
	 */
	private OnCategoryChangeListener listener;

	public interface OnCategoryChangeListener {
		public void onCategoryChanged(Category category);
	}

	public Category getCategory() {
		return category;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (listener != null) {
			// The category is reported as stored and may be null if setCategory was never called.
			listener.onCategoryChanged(category);
		}
	}

	public void setCategoryListener(OnCategoryChangeListener listener) {
		this.listener = listener;
	}

	public void setCategory(Category category) {
		// Setting it does not notify the listener. Notification happens only in onViewCreated.
		this.category = category;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropped here, so it must be set again before the next onViewCreated call to be notified.
		listener = null;
	}
}
