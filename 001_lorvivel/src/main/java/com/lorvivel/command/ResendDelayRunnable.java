/*
 * Runs the later stages of the resend feedback. It shows the code-sent text, then two seconds
 * later restores the resend prompt and clears the busy state. Each stage checks the fragment
 * first, so a fragment that has left its activity is not updated.
 */
package com.lorvivel.command;

import android.os.Handler;

import com.lorvivel.standalonesdk.R;

final class ResendDelayRunnable implements Runnable {
    final PhoneVerificationFragment fragment;

    ResendDelayRunnable(PhoneVerificationFragment phoneVerificationFragment) {
        this.fragment = phoneVerificationFragment;
    }

    @Override
    public final void run() {
        if (this.fragment.getActivity() != null) {
            this.fragment.linkSwitcher.setText(this.fragment.getString(R.string.lorvivel_sdk_phone_code_code_sent));
            if (this.fragment.isAdded()) {
                // Timeline from the click: sending text at 0 s, code-sent at 2 s, resend prompt at
                // 4 s. The last stage runs only if the fragment is still added.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (ResendDelayRunnable.this.fragment.isAdded()) {
                            ResendDelayRunnable.this.fragment.linkSwitcher.setText(ResendDelayRunnable.this.fragment.getString(R.string.lorvivel_sdk_phone_code_confirmation_resend));
                            ResendDelayRunnable.this.fragment.setBusy(false);
                        }
                    }
                }, 2000);
            }
        }
    }
}
