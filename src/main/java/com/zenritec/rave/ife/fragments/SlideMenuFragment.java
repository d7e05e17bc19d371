/*
 * Side navigation menu: a list fragment whose rows come from the branding configuration's menu
 * items, drawn with theme colors, which reports the chosen row to its host activity. A tap marks
 * the row checked, closes the sliding menu and reports the index after a 450 ms delay, while a
 * programmatic selection reports it at once. The shared handler and pendingPosition let a newer
 * selection cancel an older pending one. The selected row survives recreation through the
 * saved-instance bundle, and the sliding menu itself must be handed in with setSlidingMenu before
 * the show, content, touch-mode and enable methods are used.
 */
package com.zenritec.rave.ife.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.enums.PageType;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;
import logging.core.AppLogger;

public class SlideMenuFragment extends android.support.v4.app.Fragment {

    private LayoutInflater inflater;
    /**
     * Index of the highlighted row; restored in onCreate and read by the adapter to pick colors,
     * icon state and divider visibility.
     */
    private int selectedPosition = 0;
    private ListView menuList;
    /**
     * Row waiting for a delayed callback, or -1 when nothing is pending.
     */
    private int pendingPosition = -1;
    private Callbacks callbacks;
    private SlidingMenu slidingMenu;
    private MenuAdapter adapter;
    /**
     * Bound to the looper of the thread that creates the fragment, so the delayed selection runs
     * on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Finishes a deferred tap: when a row is still pending it is selected again without deferral,
     * which fires the callback and resets pendingPosition to -1; otherwise nothing happens.
     */
    private Runnable delayedSelect = new Runnable() {
        @Override
        public void run() {
            if (pendingPosition != -1) {
                selectMenuItem(pendingPosition, false);
            }
        }
    };

    /**
     * Implemented by the host activity; onAttach enforces this with a cast.
     */
    public interface Callbacks {
        void onMenuItemSelected(int index);
    }

    private void notifyCallback(int index) {
        if (callbacks != null) {
            callbacks.onMenuItemSelected(index);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        menuList = (ListView) inflater.inflate(R.layout.rw_fragment_slide_menu, container, false);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectMenuItem(position, true);
            }
        });

        menuList.setBackgroundColor(ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_MENU_ITEM_NORMAL));

        adapter = new MenuAdapter(inflater);
        menuList.setAdapter(adapter);

        return menuList;
    }

    /**
     * Highlights the row, refreshes the list, closes the sliding menu and cancels any earlier
     * pending callback before deciding when to notify. With deferred true for row 3,
     * pendingPosition becomes 3 and the callback fires about 450 ms later through delayedSelect; a
     * second tap on row 5 within that time removes the first post, so only 5 is reported. With
     * deferred false the callback fires now and pendingPosition is cleared, so the runnable posted
     * afterwards finds -1 and does nothing.
     */
    public void selectMenuItem(int position, boolean deferred) {
        AppLogger.debug("select menu item in menu for position: " + position);
        selectedPosition = position;

        // The list and adapter exist only after onCreateView, so a selection made earlier just
        // records the position, which refreshMenu or the next getView then uses.
        if (menuList != null) {
            menuList.setItemChecked(position, true);
            adapter.notifyDataSetChanged();
        }

        if (slidingMenu != null) {
            slidingMenu.showContent();
        }

        handler.removeCallbacks(delayedSelect);

        if (deferred) {
            pendingPosition = position;
            handler.postDelayed(delayedSelect, 450);
        }
        else {
            notifyCallback(position);
            pendingPosition = -1;
            handler.postDelayed(delayedSelect, 450);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement Callbacks fails here with a ClassCastException carrying a
        // fixed message.
        try {
            callbacks = (Callbacks) activity;
        }
        catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement ISlidingMenuFragmentCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the highlighted row after recreation; the key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_slide_menu_position");
        }
    }

    public void setSlidingMenu(SlidingMenu slidingMenu) {
        this.slidingMenu = slidingMenu;
    }

    /**
     * This method and the show, touch-mode and content delegates below dereference slidingMenu
     * directly, so they need setSlidingMenu to have been called; only isMenuOpen tolerates a
     * missing menu.
     */
    public void setSlidingEnabled(Boolean enabled) {
        slidingMenu.setSlidingEnabled(enabled);
    }

    public boolean isMenuOpen() {
        return slidingMenu != null && slidingMenu.isMenuShowing();
    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    public void setTouchMode(int margin) {
        slidingMenu.setTouchModeAbove(margin);
    }

    public void showContent() {
        slidingMenu.showContent();
    }

    /**
     * Re-applies the checked state and forces every visible row to rebind, so rows whose text
     * depends on outside state, such as the pairing entry, are redrawn; it needs onCreateView to
     * have run.
     */
    public void refreshMenu() {
        menuList.setItemChecked(selectedPosition, true);
        adapter.notifyDataSetChanged();
        menuList.invalidateViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so notifyCallback skips the host instead of calling a detached
        // activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_slide_menu_position", selectedPosition);
    }

    /**
     * Reads the menu items from the branding configuration on every call rather than caching them,
     * so the count and rows follow whatever array it returns at that moment.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MenuAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return DefaultBrandingConfig.getInstance().getMenuItems().length;
        }

        public Category getCategory(int position) {
            return DefaultBrandingConfig.getInstance().getMenuItems()[position];
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse the holder stored in the tag; the divider color and title font
            // are set only when a row is first inflated, since they do not vary by position.
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.rw_item_sliding_menu, parent, false);

                holder = new ViewHolder();
                holder.separatorView = contentView.findViewById(R.id.rw_menu_item_separator);
                holder.separatorView.setBackgroundColor(ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_MENU_DIVIDER));
                holder.iconView = (ImageView) contentView.findViewById(R.id.rw_menu_item_image);
                holder.titleView = (TextView) contentView.findViewById(R.id.rw_menu_item_title);
                holder.titleView.setTypeface(FontUtils.loadTypeface(ServerConfig.regularFontFile, getActivity()));

                contentView.setTag(holder);
            }
            else {
                holder = (ViewHolder) contentView.getTag();
            }

            Category category = getCategory(position);

            // A null category skips all binding and returns the row as it came in.
            if (category != null) {
                // The portal row takes its text, background, icon and text color from the
                // back-to-portal button settings for the current API language, falling back to
                // bundled resources; its background ignores selection, and only its icon's
                // selected state follows it.
                if (category.getType() == PageType.PORTAL) {
                    holder.titleView.setText(AppEnvironment.getInstance().backToPortalButton.getTranslationForLang(AppEnvironment.getInstance().language.apiLanguage));
                    contentView.setBackgroundColor(ThemeUtils.resolveColorOrDefault(getActivity(), AppEnvironment.getInstance().backToPortalButton.background, R.color.rw_back_to_portal_button_background_color));
                    holder.iconView.setImageDrawable(ThemeUtils.loadDrawableOrColor(getResources(), AppEnvironment.getInstance().backToPortalButton.icon, R.drawable.rw_back_icon));
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setSelected(position == selectedPosition);
                    ThemeUtils.setTextColorOrDefault(getActivity(), holder.titleView, AppEnvironment.getInstance().backToPortalButton.textColor, R.color.rw_back_to_portal_button_text_color);
                }
                else {
                    // When a device is already paired, the pairing row shows the unpair text
                    // instead of its category text.
                    if (category.getType() == PageType.DEVICE_PAIRING && PairingManager.getInstance().isPaired()) {
                        holder.titleView.setText(DefaultBrandingConfig.getInstance().getContext().getString(R.string.rw_device_unpair_device));
                    }
                    else {
                        holder.titleView.setText(category.text);
                    }

                    contentView.setBackgroundColor(position == selectedPosition ? ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_MENU_ITEM_ACTIVE) : ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_MENU_ITEM_NORMAL));

                    // Without a branding view for the category, the icon is neither set nor made
                    // visible here.
                    BrandingView brandingView = AppEnvironment.getInstance().getBrandingView(category.view);

                    if (brandingView != null) {
                        if (category.getType() == PageType.DEVICE_PAIRING) {
                            holder.iconView.setImageDrawable(ThemeUtils.createStateDrawable(getActivity(), UiResourceKey.PAIR_ICON_NORMAL, UiResourceKey.PAIR_ICON_SELECTION));
                        }
                        else {
                            holder.iconView.setImageDrawable(ThemeUtils.createIconStateDrawable(getResources(), brandingView));
                        }

                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setSelected(position == selectedPosition);
                    }

                    holder.titleView.setTextColor(position == selectedPosition ? ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_TEXT_MENU_SELECTED) : ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_TEXT_MENU_NORMAL));
                }

                boolean lastItem = position == getCount() - 1;
                boolean homeItem = category.getType() == PageType.PORTAL;
                // With selectedPosition 4, rows 3 and 4 both get hideDivider, so the two lines
                // bordering the selected row disappear; with selectedPosition 0 only row 0 is
                // affected.
                boolean hideDivider = position == selectedPosition || position == (selectedPosition - 1);

                // no divider after the last item, nor around the selected item unless it is the portal item
                boolean gone = lastItem || (!homeItem && hideDivider);
                holder.separatorView.setVisibility(gone ? View.GONE : View.VISIBLE);
            }

            return contentView;
        }

        private class ViewHolder {

            View separatorView;
            ImageView iconView;
            TextView titleView;
        }
    }
}
