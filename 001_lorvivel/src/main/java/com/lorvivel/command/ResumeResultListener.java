/*
 * Receives the result of the authorization-URL request that DeviceAuthenticationFragment makes
 * when it has no URL. A valid reply stores the URL and loads it; an error shows a toast and closes
 * the dialog with failure.
 */
package com.lorvivel.command;

import android.widget.Toast;

import com.lorvivel.standalonesdk.R;

/**
 * listener of resume authentication callback
 */
final class ResumeResultListener implements AuthenticationManager.AuthenticationListener {

    final DeviceAuthenticationFragment fragment;

    ResumeResultListener(DeviceAuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(ResponseHandler responseHandler) {
        // An invalid reply does nothing, so the fragment stays in the resuming state and the
        // progress bar keeps creeping.
        if (responseHandler.getValid()) {
            OauthResponse response = (OauthResponse) responseHandler;

            fragment.authUrl = response.oauthUrl;
            // loading state
            fragment.state = 1;
            fragment.loadAuthenticationUrl();
        }
    }

    @Override
    public void onError(Exception exception) {
        // error state
        fragment.state = 2;
        // report the error to user and close dialog with failure
        Toast.makeText(
                fragment.getActivity(),
                fragment.getString(R.string.lorvivel_sdk_message_error_resume_authentication),
                Toast.LENGTH_LONG).show();
        fragment.closeWithFailure();
    }
}
