/*
 * Wraps an already-built Dialog in a DialogFragment: onCreateDialog returns whatever setDialog
 * stored, so setDialog must be called before showing.
 */
package com.lorvivel.core;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DialogHolderFragment extends DialogFragment {

    private Dialog dialog = null;

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

}
