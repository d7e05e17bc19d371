package com.zenritec.rave.ife.dialogs;

import com.zenritec.rave.ife.dialog.ManagedDialog;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;

/**
 * Asks whether to leave the player: positive leaves, negative resumes (both handled by the host).
 */
public class PlaybackDialog extends ManagedDialog {

    @Override
    protected String getMessage() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_CONFIRM_EXIT);
    }

    @Override
    protected String getPositiveText() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_BUTTON_YES);
    }

    @Override
    protected String getNegativeText() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_BUTTON_NO);
    }
}
