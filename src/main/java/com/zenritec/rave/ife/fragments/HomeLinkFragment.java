/*
 * Shows a home screen that can carry one link button, which opens a configured address through an
 * ACTION_VIEW intent. After the activity is created, the button is shown and styled only when
 * HomePageButtonModel approves the shared homePageButton settings held by AppEnvironment. The
 * fragment is itself the button's touch listener: it attaches in onResume() and detaches in
 * onPause(). It dims the button while it is pressed and opens the url only when the finger is
 * released inside the button's bounds.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.models.HomePageButtonModel;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;
import com.zenritec.rave.ife.server.ServerConfig;

public class HomeLinkFragment extends CategoryFragment implements View.OnTouchListener {
    private Button linkButton;
    /**
     * Button rectangle in parent coordinates, captured on ACTION_DOWN and read on ACTION_UP to
     * decide whether the release still lies over the button.
     */
    private Rect buttonBounds;

    private void showLinkButton() {
        // Nothing happens when getView() returns null. linkButton then stays null, and onResume() and onPause() skip
        // the listener.
        if (getView() != null) {
            linkButton = (Button) getView().findViewById(R.id.rw_link_button);
            linkButton.setVisibility(View.VISIBLE);
            // The label is the translation for the API language that AppEnvironment holds when
            // this runs, so a later language switch does not relabel the button here.
            linkButton.setText(AppEnvironment.getInstance().homePageButton
                    .getTranslationForLang(AppEnvironment.getInstance().language.apiLanguage));
            FontUtils.applyFont(linkButton, ServerConfig.regularFontFile);
            ThemeUtils.setupHomeLinkButton(linkButton);
            // Passes the configured textColor along with a color resource as the fallback
            // argument.
            ThemeUtils.setTextColorOrDefault(getActivity(), linkButton, AppEnvironment
                    .getInstance().homePageButton.textColor, R.color.rw_home_page_link_button_text_color);
        }
    }

    private void openUrl() {
        String url = AppEnvironment.getInstance().homePageButton.url;
        // An empty or null url only logs a warning, and no intent is started.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            timber.log.Timber.w("can't open url in browser, because it is empty or null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rw_fragment_home_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because showLinkButton needs getView(), which is
        // non-null only once the view exists.
        if (HomePageButtonModel.shouldShowLinkButton(AppEnvironment.getInstance().homePageButton)) {
            showLinkButton();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.rw_link_button) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    // Event coordinates are relative to the button, so on release they are shifted
                    // by getLeft()/getTop() into the parent space of these bounds. Example: bounds
                    // (100,200,300,260) and a release at x=50, y=30 test (150,230), which is
                    // inside, so openUrl() runs.
                    buttonBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    return true;

                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    if (buttonBounds.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v
                            .getTop())) {
                        openUrl();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    return true;
            }
        }

        // Other views and unhandled actions such as ACTION_MOVE return false and are left to
        // default handling.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (linkButton != null) {
            linkButton.setOnTouchListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (linkButton != null) {
            linkButton.setOnTouchListener(null);
        }
    }
}
