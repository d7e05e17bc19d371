/*
 * Collects an e-mail address in a text field and exposes it through the static enteredEmail, so
 * the host can read it even after the dialog is gone. isValidEmail lets callers check a value
 * against the platform's address pattern. No negative button is shown, because getNegativeText is
 * not overridden.
 */
package com.zenritec.rave.ife.dialogs;

import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.dialog.ManagedDialog;

/**
 * Asks for an e-mail address before reading. The typed text is kept in enteredEmail, set just
 * before the host's onDialogPositive runs.
 */
public class EmailRequestDialog extends ManagedDialog {

    /**
     * Static, so it outlives the dialog instance and keeps the last entered value until the next
     * positive press replaces it.
     */
    public static String enteredEmail;

    private EditText emailEdit;

    public static boolean isValidEmail(String email) {
        // Null or empty input returns false before any matching; the pattern needs a dot in the
        // domain, so "a@b" fails.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    protected String getMessage() {
        return getString(R.string.rw_email_request_dialog_description);
    }

    @Override
    protected View createContentView() {
        // Created anew on each build, and onPositive reads this instance.
        emailEdit = new EditText(getActivity());
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return emailEdit;
    }

    @Override
    protected void onPositive() {
        enteredEmail = emailEdit.getText().toString();
        super.onPositive();
    }
}
