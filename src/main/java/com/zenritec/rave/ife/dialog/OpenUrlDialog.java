package com.zenritec.rave.ife.dialog;

import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;

/**
 * "New version available": positive opens the web client, negative leaves (both handled by the
 * host).
 */
public class OpenUrlDialog extends ManagedDialog {

    @Override
    protected String getMessage() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_UPDATE_VERSION);
    }

    @Override
    protected String getPositiveText() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_UPDATE_VERSION_POS);
    }

    @Override
    protected String getNegativeText() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_BUTTON_CLOSE);
    }
}
