package com.zenritec.rave.ife.dialog;

import android.support.v4.app.DialogFragment;

/**
 * A dialog whose buttons are answered by the host activity, which must implement DialogListener.
 */
public abstract class ManagedDialog extends BaseDialog {

    public interface DialogListener {
        void onDialogPositive(DialogFragment dialog);

        void onDialogNegative(DialogFragment dialog);
    }

    @Override
    protected void onPositive() {
        ((DialogListener) getActivity()).onDialogPositive(this);
    }

    @Override
    protected void onNegative() {
        ((DialogListener) getActivity()).onDialogNegative(this);
    }
}
