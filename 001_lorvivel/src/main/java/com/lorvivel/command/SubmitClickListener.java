/*
 * Forwards a click on the submit area to the fragment's resetState, which validates and sends the
 * number.
 */
package com.lorvivel.command;

import android.view.View;

final class SubmitClickListener implements View.OnClickListener {
    final PhoneLoginFragment fragment;

    SubmitClickListener(PhoneLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.resetState();
    }
}
