/*
 * Wraps a DropDownSpinner as a themed dropdown over an array of items: subclasses supply labels
 * and react to choices, and the inner adapter draws both the closed button and the open list rows.
 * The spinner's touch, long-click and selection callbacks are routed to this object. A press is
 * tracked in the static pressedView, so only one dropdown responds at a time. Each touch-down
 * clamps the popup height to a row limit, and openMenu records the menu released inside its bounds
 * until a selection callback clears it. setItems installs the adapter and moves the selection to
 * the matching item.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.shared.core.util.view.TintHelper;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.MenuHolder;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

import logging.core.AppLogger;

import java.lang.reflect.Field;

public abstract class DropDownMenu<T> implements View.OnLongClickListener, View.OnTouchListener, AdapterView
		.OnItemSelectedListener {
	/**
	 * Set on a touch release inside the spinner and cleared by onItemSelected and
	 * onNothingSelected; being static, it holds at most one menu for the whole app.
	 */
	public static DropDownMenu openMenu;
	/**
	 * Static, so only one dropdown across the app can be pressed at a time. A second touch-down
	 * elsewhere is swallowed until release or cancel.
	 */
	private static View pressedView;
	protected T[] items;
	protected T selectedItem;
	private boolean enabled = true;
	private boolean dimOnPress = false;
	protected OnItemPickedListener itemListener;
	private DropDownSpinner spinner;
	private Context context;
	private boolean longPressed;
	protected MenuAdapter adapter;
	/**
	 * Used only after hasCustomColor is set, so the initial -1 is never applied;
	 * backgroundOverride and its flag follow the same rule.
	 */
	private int customColor = -1;
	private boolean hasCustomColor = false;
	private int backgroundOverride = -1;
	private boolean hasBackgroundOverride = false;
	/**
	 * Created on the constructing thread's Looper; it only posts the delayed clearing of the
	 * pressed state in onTouch.
	 */
	private Handler handler = new Handler();
	private boolean iconMode = false;

	public DropDownMenu(Context context, DropDownSpinner spinner) {
		this.context = context;
		this.spinner = spinner;
		this.adapter = new MenuAdapter(context);
		// The listener is detached while the selection is cleared, so the reset to -1 is not
		// delivered to onItemSelected; the callbacks are attached only afterwards.
		this.spinner.setOnItemSelectedListener(null);
		this.spinner.setSelection(-1);
		this.spinner.setOnItemSelectedListener(this);
		this.spinner.setOnTouchListener(this);
		this.spinner.setOnLongClickListener(this);
		setEnabled(enabled);
	}

	/**
	 * MotionEvent coordinates are relative to the view, so only the width and height matter; a 200
	 * by 48 view accepts x in 0..200 and y in 0..48, edges included.
	 */
	private boolean isPointInside(int x, int y, int left, int right, int top, int bottom) {
		return x >= 0 && y >= 0 && x <= right - left && y <= bottom - top;
	}

	/**
	 * Default for subclasses: the arrow goes after the label for every label, and isRightAligned
	 * keeps the text at the start.
	 */
	protected Boolean isArrowRight(String label) {
		return true;
	}

	protected Boolean isRightAligned() {
		return false;
	}

	protected abstract String getLabel(T item);

	public void adjustDropdownHeight() {
		// weird hack of getting where the dropdown is showing from to out UI style it
		try {
			// Reads Spinner's private mPopup field by reflection; if the field is missing or is
			// not a ListPopupWindow, the exception is caught and only logged, and the height stays
			// as it was.
			Field popup = Spinner.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			// Get private mPopup member variable and try cast to ListPopupWindow

			android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(spinner);
			Integer menuItemHeight = context.getResources().getDimensionPixelOffset(R.dimen.rw_menu_item_height);
			// Rows are the smaller of the item count and the configured limit; with a limit of 5,
			// three items give 3 rows and eight give 5, and the popup height is rows times the
			// item height.
			Integer rowsToShow = spinner.getCount() < context.getResources().getInteger(R.integer.rw_spinner_dropdown_rows)
					? Integer.valueOf(spinner.getCount()) : Integer.valueOf(context.getResources().getInteger(R.integer.rw_spinner_dropdown_rows));

			// Set popupWindow height programatically to be exactly the height of rows to show
			popupWindow.setHeight(rowsToShow * menuItemHeight);

		} catch (Exception e) {
			AppLogger.warn(e, "setSpinnerDropdownHeight error: " + e.getMessage());
		}
	}

	public void setCustomColor(int customColor) {
		this.customColor = customColor;
		this.hasCustomColor = true;
		// Notifying the adapter redraws the rows, so the new tint shows at once.
		adapter.notifyDataSetChanged();
	}

	public void setItemListener(OnItemPickedListener itemListener) {
		this.itemListener = itemListener;
	}

	protected abstract void onItemChosen(T item, int listPosition);

	public void setIconMode(boolean isIconMode) {
		this.iconMode = isIconMode;
	}

	/**
	 * index starts at 0, so a null array or a selectedItem that is not found selects the first
	 * row; the first equal element wins, and every element must be non-null because equals is
	 * called on it.
	 */
	public void setItems(T[] items, T selectedItem) {
		int index = 0;
		this.items = items;
		this.selectedItem = selectedItem;
		if (this.items != null) {
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i].equals(this.selectedItem)) {
					index = i;
					break;
				}
			}
		}

		// Reinstalling the adapter before notifying makes the spinner rebuild its rows before the
		// selection is moved.
		if (adapter != null && spinner != null) {
			spinner.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			spinner.setSelection(index);
		}
	}

	public void reset() {
		if (spinner != null) {
			spinner.onDetachedFromWindow();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Affects only the closed-button row drawn by getView, not the list rows, and triggers no
	 * redraw, so it shows on the next redraw.
	 */
	public void setBackgroundOverride(int backgroundColor) {
		this.backgroundOverride = backgroundColor;
		this.hasBackgroundOverride = true;
	}

	public void setDimOnPress(boolean dimOnPress) {
		this.dimOnPress = dimOnPress;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (spinner != null) {
			spinner.setEnabled(this.enabled);
		}
	}

	public boolean hasSingleItem() {
		return items != null && items.length == 1;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Any selection ends the open-menu state before the subclass sees the chosen item.
		DropDownMenu.openMenu = null;
		AppLogger.debug("Selected item from dropdown menu: " + position);
		selectedItem = adapter.getItem(position);
		onItemChosen(selectedItem, position);
	}

	@Override
	public boolean onLongClick(View view) {
		// Returning true consumes the long press, after which the view does not perform its own
		// click on release; onTouch makes up for this by calling performClick on ACTION_UP.
		longPressed = true;

		return true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		DropDownMenu.openMenu = null;
	}

	@Override
	public boolean onTouch(final View view, MotionEvent event) {
		synchronized (this) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Runs before the popup can open, so the height matches the current item count.
				adjustDropdownHeight();
				if (pressedView != null) {
					return true;
				} else {
					pressedView = view;
					if (dimOnPress) {
						pressedView.setAlpha(.5f);
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL && pressedView == view) {
				// A cancelled gesture ends the press without opening the menu.
				if (dimOnPress) {
					pressedView.setAlpha(1f);
				}
				pressedView = null;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Drag events are consumed, so the spinner never sees movement.
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// The flag is read and reset here, so a long press counts only for this release.
				boolean longPressed = this.longPressed;
				this.longPressed = false;

				if (pressedView != null) {
					if (dimOnPress) {
						pressedView.setAlpha(1f);
					}
					// A release on a view other than the pressed one is consumed, and that other
					// view's press stays recorded.
					if (pressedView != view) {
						return true;
					}
				}
				pressedView = null;
				// A release outside the spinner is consumed, so no click happens, and the pressed
				// look is cleared 200 ms later.
				if (!isPointInside(x, y, view.getLeft(), view.getRight(), view.getTop(), view.getBottom())) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							view.setPressed(false);
						}
					}, 200);
					return true;
				}
				// Returning false lets the spinner handle the release itself, which opens it after
				// a normal tap; after a long press performClick does that job.
				openMenu = this;
				if (longPressed) {
					spinner.performClick();
				}

			}
			return false;
		}
	}

	public interface OnItemPickedListener {
		void onItemPicked(String item, int index);
	}

	private class MenuAdapter extends BaseAdapter {
		private Context context;

		private MenuAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// With no items the adapter is empty, so getItem is never asked for a row while items
			// is null.
			return items == null ? 0 : items.length;
		}

		@Override
		public T getItem(int position) {
			return items == null ? null : items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			MenuHolder holder;
			// Inflated rows keep their MenuHolder in the tag, so recycled rows skip the view
			// lookups and the font setup.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.rw_item_dropdown_menu, parent, false);
				holder = new MenuHolder();
				holder.title = (TextView) view.findViewById(R.id.rw_menu_item_title);
				holder.image = (ImageView) view.findViewById(R.id.rw_menu_item_image);
				holder.arrow = (ImageView) view.findViewById(R.id.rw_menu_item_arrow);

				FontUtils.applyFont(holder.title, ServerConfig.regularFontFile);
				view.setTag(holder);
			} else {
				holder = (MenuHolder) view.getTag();
			}

			T item = getItem(position);

			// Rows whose label is empty are returned without being styled.
			if (!TextUtils.isEmpty(getLabel(item))) {
				if (hasBackgroundOverride) {
					view.setBackgroundColor(backgroundOverride);
				} else {
					view.setBackgroundColor(context.getResources().getColor(R.color.rw_dropdown_background_button));
				}
				Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable
						.rw_centered_dropdown_arrow, null).mutate();
				int topTextColor = context.getResources().getColor(R.color.rw_dropdown_top_text_color);
				if (hasCustomColor) {
					TintHelper.setTint(drawable, customColor);
				} else {
					TintHelper.setTint(drawable, ThemeUtils.resolveColor(context, UiResourceKey.COLOR_ACTION_BAR_TEXT));
				}
				// In icon mode the tint set just above is final; in text mode it is set again
				// below together with the text color.
				if (iconMode) {
					ThemeUtils.setImageThemed(holder.image, UiResourceKey.ACTION_BAR_LANG_ICON);
					holder.arrow.setImageDrawable(drawable);
					holder.title.setVisibility(View.GONE);
				} else {
					holder.title.setText(getLabel(item));
					holder.title.setVisibility(View.VISIBLE);

					if (hasCustomColor) {
						holder.title.setTextColor(customColor);
						TintHelper.setTint(drawable, customColor);
					} else {
						holder.title.setTextColor(topTextColor);
						TintHelper.setTint(drawable, topTextColor);
					}

					Boolean isRight = isArrowRight(getLabel(item));
					// The arrow is attached as a compound drawable on the right or on the left of
					// the title, depending on isArrowRight.
					holder.title.setCompoundDrawablesWithIntrinsicBounds(isRight ? null : drawable, null, isRight ? drawable
							: null, null);
					holder.title.setGravity(Gravity.CENTER_VERTICAL | (isRightAligned() ? Gravity.END :
							Gravity.START));
				}
			}
			return view;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			MenuHolder holder;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.rw_item_dropdown_menu_list, parent, false);
				holder = new MenuHolder();
				holder.separator = view.findViewById(R.id.rw_menu_item_separator);
				holder.title = (TextView) view.findViewById(R.id.rw_menu_item_title);
				FontUtils.applyFont(holder.title, ServerConfig.regularFontFile);
				view.setTag(holder);
			} else {
				holder = (MenuHolder) view.getTag();
			}

			T item = getItem(position);

			if (!TextUtils.isEmpty(getLabel(item))) {
				holder.title.setText(getLabel(item));

				view.setBackgroundColor(item.equals(selectedItem) ? ThemeUtils.resolveColor(context,
						UiResourceKey.COLOR_DROPDOWN_ITEM_SELECTED) : ThemeUtils.resolveColor(context,
						UiResourceKey.COLOR_DROPDOWN_ITEM));
				int textColor = item.equals(selectedItem) ? ThemeUtils.resolveColor(context, UiResourceKey
						.COLOR_DROPDOWN_TEXT_SELECTED) : ThemeUtils.resolveColor(context, UiResourceKey
						.COLOR_DROPDOWN_TEXT_NORMAL);

				holder.title.setTextColor(textColor);
				holder.separator.setBackgroundColor(ThemeUtils.resolveColor(context, UiResourceKey.COLOR_MENU_DIVIDER));
				// The separator is hidden on the selected row, on the row above it and on the last
				// row; with four rows and row 1 selected, rows 0, 1 and 3 hide it and only row 2
				// shows it.
				boolean hideSeparator = item.equals(selectedItem) || (position < getCount() - 1 && getItem(position +
						1).equals(selectedItem)) || position == getCount() - 1;

				holder.separator.setVisibility(hideSeparator ? View.GONE : View.VISIBLE);
			}
			return view;
		}

	}
}
