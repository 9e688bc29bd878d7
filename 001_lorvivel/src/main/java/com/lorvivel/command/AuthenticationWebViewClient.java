/*
 * Drives the device-authorization dialog from inside its WebView by updating the owning
 * DeviceAuthenticationFragment's shared fields and views on navigations, load errors and finished
 * pages. A navigation to the endpoint host marks authorization complete. The next finished page,
 * with the activity still attached, then starts CommandService, closes the dialog and reports
 * success unless the redirect reads as a refusal. Earlier finished pages run the progress bar to
 * full and reveal the WebView, and load errors close the dialog with failure.
 */
package com.lorvivel.command;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.standalonesdk.R;

import java.util.Locale;

final class AuthenticationWebViewClient extends WebViewClient {

    final DeviceAuthenticationFragment fragment;

    AuthenticationWebViewClient(DeviceAuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Once the fragment's view is torn down its widgets must not be touched, so navigation
        // falls through to the default handling.
        if (fragment.destroyed) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        fragment.redirectUri = Uri.parse(url);

        // The host check ignores case. Any other URL that differs from the initial authUrl means
        // the user has moved past the first page, so the status switches to the authorizing look.
        if (fragment.redirectUri != null && fragment.redirectUri.getHost() != null
                && isEndpointHost(fragment.redirectUri.getHost())) {
            fragment.authorizationComplete = true;
        } else if (!url.equalsIgnoreCase(fragment.authUrl)) {
            // authorizing state
            fragment.state = 4;
            fragment.statusText.setText(fragment.getResources().getString(R.string.lorvivel_sdk_authorize)+" "
                    + fragment.deviceName);
            fragment.rightIndicator.setBackgroundColor(fragment.getResources().getColor(
                    android.R.color.white));
        }

        // reload the url with the encoded '=' decoded
        if (url.contains("%3D")) {
            fragment.webView.loadUrl(url.replace("%3D", "="));
            // Returning true tells the WebView this navigation is handled here, so only the
            // rewritten URL is loaded.
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Compares the host with LorvivelEndpoints.host after lowercasing both. A configured value
     * with a leading dot accepts that domain and its subdomains: ".svc.test" accepts "a.svc.test"
     * and "svc.test". Without the dot it accepts itself or any subdomain: "svc.test" accepts
     * "a.svc.test" but not "xsvc.test". A missing or empty configured host matches nothing.
     */
    private static boolean isEndpointHost(String host) {
        if (host == null || LorvivelEndpoints.host == null) {
            return false;
        }
        String expected = LorvivelEndpoints.host.toString().toLowerCase(Locale.US);
        if (expected.length() == 0) {
            return false;
        }
        String actual = host.toLowerCase(Locale.US);
        if (expected.startsWith(".")) {
            return actual.endsWith(expected) || actual.equals(expected.substring(1));
        }
        return actual.equals(expected) || actual.endsWith("." + expected);
    }

    // navigating error
    @Override
    public void onReceivedError(WebView view,
            int errorCode,
            String description,
            String failingUrl) {
        super.onReceivedError(view,
                errorCode,
                description,
                failingUrl);
        // error state
        fragment.state = 2;
        // report the error to user and close dialog with failure
        Toast.makeText(
                fragment.getActivity(),
                fragment.getString(R.string.lorvivel_sdk_message_error_load_authentication_url),
                Toast.LENGTH_LONG).show();
        fragment.closeWithFailure();
    }

    @Override
    public void onPageFinished(WebView view,
            String url) {
        super.onPageFinished(view, url);
        if (fragment.authorizationComplete) {
            // the authorization is complete
            if (fragment.getActivity() != null) {
                // Marking the result delivered keeps onDestroy from sending its device command for
                // an unfinished authentication.
                fragment.resultDelivered = true;

                fragment.getActivity()
                        .startService(
                                new Intent(fragment.getActivity(),
                                        CommandService.class)
                                        .putExtra(
                                                "com.lorvivel.android.EXTRA_COMMAND",
                                                3));
                // The dialog is dismissed through closeWithFailure, which also calls the
                // callback's onFailure, before onSuccess may be called below.
                fragment.closeWithFailure();

                // The redirect counts as refused when its text contains "denied", "deny", "error"
                // or "cancel". For example, a redirect ending in "?error=access_denied" skips
                // onSuccess.
                if (fragment.callback != null) {

                    // user hit cancel in the web view
                    boolean cancelErrorInateURL = fragment.redirectUri != null
                            && fragment.redirectUri.toString() != null
                            && (fragment.redirectUri.toString().contains("denied")
                            || fragment.redirectUri.toString().contains("deny")
                            || fragment.redirectUri.toString().contains("error")
                            || fragment.redirectUri.toString().contains("cancel"));

                    if (!cancelErrorInateURL) {

                        fragment.callback.onSuccess();
                    }
                }
            }
        } else {
            // error state
            fragment.state = 2;
            // Setting state 2 and removing randomProgressTask stop the random creep.
            // finishProgressTask then steps the bar 1 point per 10 ms and switches to the ready
            // state; from 40 that is 60 steps, about 600 ms.
            fragment.handler.removeCallbacks(fragment.randomProgressTask);
            // run the animation to the current page
            fragment.finishProgressTask.run();
        }
    }
}
