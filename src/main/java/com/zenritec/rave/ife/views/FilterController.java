package com.zenritec.rave.ife.views;

import android.content.Context;

/**
 * Genre filter. The items are the genre names themselves, and a pick goes to the item listener.
 */
public class FilterController extends DropDownMenu<String> {

	public FilterController(Context context, DropDownSpinner spinner) {
		super(context, spinner);
	}

	@Override
	protected String getLabel(String item) {
		return item;
	}

	@Override
	protected void onItemChosen(String item, int listPosition) {
		if (itemListener != null) {
			itemListener.onItemPicked(item, listPosition);
		}
	}
}
