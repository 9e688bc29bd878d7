/*
 * Runs when SmsVerificationFragment's resend delay ends: the link switcher shows the code-sent
 * text, and 2 s later it returns to the resend text and loading is turned off.
 */
package com.lorvivel.dashboard.fragment.login;

import android.os.Handler;

import com.lorvivel.standalonesdk.R;

class ResendTask implements Runnable{
    final SmsVerificationFragment fragment;

    ResendTask(SmsVerificationFragment smsVerificationFragment) {
        this.fragment = smsVerificationFragment;
    }

    @Override
    public void run() {
        if(fragment.getActivity() == null){
            return;
        }
        fragment.linkSwitcher.setText(fragment.getString(R.string.lorvivel_sdk_phone_code_code_sent));
        if(!fragment.isAdded()) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment may be removed during the 2 s wait.
                if(!fragment.isAdded()) {
                    return;
                }
                fragment.linkSwitcher.setText(fragment.getString(R.string.lorvivel_sdk_phone_code_confirmation_resend));
                fragment.setLoading(false);
            }
        },2000);
    }
}
