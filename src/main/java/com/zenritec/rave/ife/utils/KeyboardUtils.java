package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import timber.log.Timber;

public class KeyboardUtils {

    /**
     * Context must be a FragmentActivity; any other Context throws ClassCastException.
     * Nothing happens when no view has focus.
     */
    public static void hideKeyboard(Context context) {
        if ( context == null) {
            Timber.w("unable to hide keyboard because context is null");
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        FragmentActivity activity = (FragmentActivity)context;
        View v = activity.getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

}
