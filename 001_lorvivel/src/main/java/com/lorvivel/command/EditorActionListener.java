/*
 * Validates the verification code typed into PhoneVerificationFragment's code field and submits it
 * when the keyboard action fires, reading and writing that fragment's codeInput, codeLayout and
 * confirmationToken directly. An empty code or no network only sets an error on the field.
 * Otherwise the keyboard is hidden, the fragment is set busy and CommandService is started with
 * command 5, the confirmation token and the code.
 */
package com.lorvivel.command;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.standalonesdk.R;

final class EditorActionListener implements TextView.OnEditorActionListener {
    final PhoneVerificationFragment fragment;

    EditorActionListener(PhoneVerificationFragment phoneVerificationFragment) {
        this.fragment = phoneVerificationFragment;
    }

    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only action code 6 is handled, the value setup() passes to setImeOptions. Returning
        // false for any other action leaves it unconsumed.
        if (i != 6) {
            return false;
        }
        // The old error is cleared first, so a message from an earlier attempt disappears once
        // this attempt passes validation.
        this.fragment.codeLayout.setError("");
        String obj = this.fragment.codeInput.getText().toString();
        if (TextUtils.isEmpty(obj)) {
            SharedInstance.getInstance();
            this.fragment.getActivity();
            this.fragment.codeLayout.setError(this.fragment.getString(R.string.lorvivel_sdk_phone_code_missing));
        } else if (NetworkUtils.isNetworkAvailable2(this.fragment.getActivity())) {
            KeyboardUtils.hideKeyboard(this.fragment.codeInput);
            this.fragment.codeInput.clearFocus();
            this.fragment.setBusy(true);
            Intent intent = new Intent(this.fragment.getActivity(), CommandService.class);
            intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 5);
            intent.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", this.fragment.confirmationToken);
            intent.putExtra("com.lorvivel.android.EXTRA_REQUEST_CODE", obj);
            this.fragment.getActivity().startService(intent);
            SharedInstance.getInstance();
            this.fragment.getActivity();
            SharedInstance.getInstance();
            this.fragment.getActivity();
        } else {
            SharedInstance.getInstance();
            this.fragment.getActivity();
            this.fragment.codeLayout.setError(this.fragment.getString(R.string.lorvivel_sdk_no_network));
        }
        // True is returned after a validation error as well, so the action counts as handled
        // either way.
        return true;
    }
}
