package com.zenritec.rave.ife.dialog;

import android.os.Bundle;

public class MessageDialog extends ManagedDialog {

    private static final String KEY_MESSAGE = "message";

    public static MessageDialog newInstance(String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_MESSAGE, message);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Null for a dialog made with the no-argument constructor, which then shows only the title.
     */
    @Override
    protected String getMessage() {
        return getArguments() != null ? getArguments().getString(KEY_MESSAGE) : null;
    }
}
