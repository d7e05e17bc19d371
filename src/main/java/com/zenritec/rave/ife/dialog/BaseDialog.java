/*
 * Builds every dialog of the app through one template: onCreateDialog asks the subclass hooks for
 * the message, button texts and content view, and wires the two buttons to onPositive and
 * onNegative. The title and the default OK label are resolved through ThemeUtils, so they follow
 * the active theme.
 */
package com.zenritec.rave.ife.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;

/**
 * Common base of the app's dialogs: a plain AlertDialog with the common title. Subclasses give
 * the message, the button texts and an optional content view. A null button text hides that
 * button.
 */
public abstract class BaseDialog extends DialogFragment {

    protected abstract String getMessage();

    protected String getPositiveText() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_BUTTON_OK);
    }

    /**
     * Null by default, so a dialog that does not override this shows only its positive button.
     */
    protected String getNegativeText() {
        return null;
    }

    /**
     * Called from onCreateDialog each time the dialog is built; a subclass that must read the view
     * later keeps the instance it returns here.
     */
    protected View createContentView() {
        return null;
    }

    protected abstract void onPositive();

    protected abstract void onNegative();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hooks are read each time the dialog is built, including when it is recreated, and
        // they run while the fragment is attached, which their getActivity lookups need.
        return new AlertDialog.Builder(getActivity())
                .setTitle(ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_TITLE))
                .setMessage(getMessage())
                .setView(createContentView())
                .setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both clicks go to subclass hooks, and the AlertDialog closes itself
                        // after either button.
                        onPositive();
                    }
                })
                .setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegative();
                    }
                })
                .create();
    }
}
