/*
 * Requests a new verification code for the fragment's phone number by starting CommandService with
 * command 1. It then empties the code field, shows the sending text and, two seconds later, hands
 * over to ResendDelayRunnable.
 */
package com.lorvivel.command;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.standalonesdk.R;

final class ResendClickListener implements View.OnClickListener {
    final PhoneVerificationFragment fragment;

    ResendClickListener(PhoneVerificationFragment phoneVerificationFragment) {
        this.fragment = phoneVerificationFragment;
    }

    @Override
    public final void onClick(View view) {
        SharedInstance.getInstance();
        this.fragment.getActivity();
        Intent intent = new Intent(this.fragment.getActivity(), CommandService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", this.fragment.phoneNumber);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 1);
        this.fragment.getActivity().startService(intent);
        this.fragment.codeInput.setText("");
        this.fragment.linkSwitcher.setText(this.fragment.getString(R.string.lorvivel_sdk_phone_code_sending));
        // The Handler binds to the calling thread's looper, the main thread for a click, so the
        // delayed text changes run on the UI thread.
        new Handler().postDelayed(new ResendDelayRunnable(this.fragment), 2000);
    }
}
