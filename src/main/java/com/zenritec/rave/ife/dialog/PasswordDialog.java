/*
 * Prompts for a password in a masked text field and hands it to the host: onPositive copies the
 * field's text into the public password field, and only then lets ManagedDialog forward the click.
 * The positive button keeps BaseDialog's OK label, while the description comes from the app's
 * string resources instead of ThemeUtils.
 */
package com.zenritec.rave.ife.dialog;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class PasswordDialog extends ManagedDialog {

    /**
     * The typed text, set just before the host's onDialogPositive runs.
     */
    public String password;

    /**
     * Set in createContentView, which onCreateDialog always calls before any button can be
     * pressed.
     */
    private EditText passwordEdit;

    @Override
    protected String getMessage() {
        return getString(R.string.rw_password_dialog_description);
    }

    @Override
    protected String getNegativeText() {
        return ThemeUtils.resolveString(getActivity(), UiResourceKey.STR_DIALOG_BUTTON_CLOSE);
    }

    @Override
    protected View createContentView() {
        passwordEdit = new EditText(getActivity());
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return passwordEdit;
    }

    @Override
    protected void onPositive() {
        password = passwordEdit.getText().toString();
        super.onPositive();
    }
}
