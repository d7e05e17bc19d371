package com.zenritec.rave.ife.dialog;

import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;

/**
 * "Service not available": positive retries, negative leaves (both handled by the host).
 */
public class RestartDialog extends ManagedDialog {

    /**
     * Supplies the service-not-available texts to the shared dialog builder. The message and both
     * button labels are resolved through ThemeUtils when the dialog is built, and the host
     * activity gets both presses.
     */
    @Override
    protected String getMessage() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_SERVICE_NOT_AVAILABLE);
    }

    @Override
    protected String getPositiveText() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_SERVICE_NOT_AVAILABLE_POS);
    }

    @Override
    protected String getNegativeText() {
        // Uses the same close label as the other dialogs that offer leaving.
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_BUTTON_CLOSE);
    }
}
