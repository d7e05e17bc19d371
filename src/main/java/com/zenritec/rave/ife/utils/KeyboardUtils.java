package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Context must be an android.support.v4.a.h; any other Context throws ClassCastException.
     * Nothing happens when no view has focus.
     */
    public static void hideKeyboard(Context context) {
        if ( context == null) {
            b.a.a_2.d("unable to hide keyboard because context is null");
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        android.support.v4.a.h activity = (android.support.v4.a.h)context;
        View v = activity.getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

}
