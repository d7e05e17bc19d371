/*
 * Supplies the no-connection texts to the shared dialog builder. All three strings are resolved
 * through ThemeUtils when the dialog is built, and ManagedDialog hands both button presses to the
 * host activity.
 */
package com.zenritec.rave.ife.dialog;

import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;

/**
 * Positive opens the Wi-Fi settings, negative leaves (both handled by the host).
 */
public class NoConnectionDialog extends ManagedDialog {

    @Override
    protected String getMessage() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_NO_CONNECTION_DESCRIPTION);
    }

    @Override
    protected String getPositiveText() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_NO_CONNECTION_POSITIVE_BUTTON);
    }

    @Override
    protected String getNegativeText() {
        // Uses the same close label as the other dialogs that offer leaving.
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_BUTTON_CLOSE);
    }
}
