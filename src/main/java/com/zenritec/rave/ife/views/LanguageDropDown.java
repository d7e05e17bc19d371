/*
 * DropDownMenu over Language items labelled by their title; each choice the spinner reports is
 * passed on to one optional listener.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;

import com.zenritec.rave.ife.models.Language;

public class LanguageDropDown extends DropDownMenu<Language> {

	protected OnLanguageChosenListener listener;

	public LanguageDropDown(Context context, DropDownSpinner spinner) {
		super(context, spinner);
	}

	@Override
	protected String getLabel(Language language) {
		return language.title;
	}

	@Override
	protected void onItemChosen(Language language, int listPosition) {
		if (listener != null) {
			// Passes selectedItem, which onItemSelected has just set to the same item it hands in
			// as the language argument.
			listener.onLanguageChosen(selectedItem);
		}
	}

	public void setListener(OnLanguageChosenListener listener) {
		this.listener = listener;
	}

	/**
	 * After this, choices are still stored as selectedItem but reach no one.
	 */
	public void clearListener() {
		if (listener != null) {
			listener = null;
		}
	}

	public interface OnLanguageChosenListener {
		void onLanguageChosen(Language language);
	}
}
