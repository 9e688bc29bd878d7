/*
 * Shows a dialog that takes a device through web authorization: a connecting view with a progress
 * bar, an optional fetch of the authorization URL, then that URL in a WebView once loading
 * finishes. The int state moves among resuming, loading, error, ready and authorizing.
 * AuthenticationWebViewClient and ResumeResultListener read and write the package-visible fields
 * directly. Two Runnables on one Handler drive the progress bar, and the destroyed flag stops them
 * and the web client after the view is torn down. Closing without a delivered result sends
 * CommandService a command carrying the device's id and name.
 */
package com.lorvivel.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.standalonesdk.R;

import java.util.Random;

/**
 * fragment showing a stage of node authentication - connecting, error, webview
 */
public final class DeviceAuthenticationFragment extends DialogFragment {

    /**
     * These are the state codes held in state. The collaborating classes write the same literal
     * numbers (1, 2, 4) because these fields are private.
     */
    private final int stateResuming = 0;
    private final int stateLoading = 1;
    private final int stateError = 2;
    private final int stateReady = 3;
    private final int stateAuthorizing = 4;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment.
     */
    Handler handler = new Handler();
    int state = stateLoading;
    /**
     * Set in onDestroyView. Both progress tasks and the web client check it first so nothing
     * touches released views.
     */
    boolean destroyed = false;
    AuthenticationCallback callback;
    WebView webView;
    private String lorvivelId;
    String deviceName;
    private Random random = new Random();
    private ProgressBar progressBar;
    private long progressDelayMs = 1000;
    private int progress = 0;
    String authUrl;
    boolean authorizationComplete = false;
    Uri redirectUri;
    private View connectingContainer;
    private ImageRequestManager volleyManager;
    /**
     * Tags the authorization-URL request so onDestroyView can cancel it on the request queue.
     */
    private Object requestTag = new Object();
    private Button leftIndicator;
    Button rightIndicator;
    TextView statusText;
    private Node2 deviceInfo;

    /**
     * advance the progress by a random step while loading
     */
    Runnable randomProgressTask = new Runnable() {

        // While loading or resuming and below 100, adds 0 to 7 points and reposts itself after
        // progressDelayMs. That averages 3.5 points a second, about 29 s from 0 to 100. Any other
        // state, or reaching 100, ends the chain.
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            if (state == stateLoading || state == stateResuming) {
                if (progress < 100) {
                    progress += random.nextInt(8);
                    progressBar.setProgress(progress);
                    handler.postDelayed(randomProgressTask, progressDelayMs);
                }
            }
        }

    };

    /**
     * change the state to 'web view' and animate progress to 100
     */
    Runnable finishProgressTask = new Runnable() {

        // Adds 1 point every 10 ms. At 100 or above it enters the ready state, shows the WebView
        // and status text and hides the connecting view. A bar already past 100 from random steps
        // switches at once.
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            if (progress < 100) {
                progress += 1;
                progressBar.setProgress(progress);
                handler.postDelayed(this, 10);
            } else {
                handler.removeCallbacks(this);
                state = stateReady;
                webView.setVisibility(View.VISIBLE);
                connectingContainer.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.VISIBLE);

                leftIndicator.setBackgroundColor(getResources().getColor(
                        android.R.color.white));
            }
        }

    };
    /**
     * Set by the web client once authorization completes. onDestroy sends its device command only
     * while this is false.
     */
    boolean resultDelivered = false;

    /**
     * public callback for authentication result
     */
    public static interface AuthenticationCallback {

        /**
         * callback: user authenticated successfully
         */
        void onSuccess();

        /**
         * callback: user authentication failure
         */
        void onFailure();

        /**
         * callback: dialog has been closed.
         */
        void onDismiss();

    }

    /**
     * Replaces any dialog still registered under the same tag, adds the transaction to the back
     * stack and shows a fresh instance. The callback and deviceInfo are set on the instance rather
     * than in the arguments, and onDestroy needs deviceInfo non-null whenever a callback is given.
     */
    public static void show(FragmentActivity activity, AuthenticationCallback callback,
            Bundle arguments, Node2 deviceInfo) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment previous;
        // Remove any non dismissed dialog that might have been opened.
        if ((previous = activity.getSupportFragmentManager()
                .findFragmentByTag("DEVICE_AUTHENTICATION_FRAGMENT_TAG"))
                != null) {
            transaction.remove(previous);
        }
        transaction.addToBackStack(null);

        DeviceAuthenticationFragment fragment;
        (fragment = new DeviceAuthenticationFragment()).callback = callback;
        fragment.setArguments(arguments);
        fragment.deviceInfo = deviceInfo;

        fragment.show(transaction, "DEVICE_AUTHENTICATION_FRAGMENT_TAG");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 16973839);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views are inflated with LorvivelTheme whatever the host activity's theme is.
        ContextThemeWrapper frameworkWrapper = new ContextThemeWrapper(getActivity(), R.style.LorvivelTheme);
        inflater = inflater.cloneInContext(frameworkWrapper);

        return inflater.inflate(
                R.layout.node_authentication_fragment,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // EXTRA_LORVIVEL_ID is required; EXTRA_URL is optional, and when absent the URL is fetched
        // first (the resuming state).
        lorvivelId = getArguments().getString("com.lorvivel.android.EXTRA_LORVIVEL_ID");
        if (lorvivelId == null) {
            throw new IllegalStateException(
                    "You must provide in the arguments for this fragment -com.lorvivel.android.EXTRA_LORVIVEL_ID parameter");
        }
        authUrl = getArguments().getString("com.lorvivel.android.EXTRA_URL");
        deviceName = getArguments().getString(
                "com.lorvivel.android.EXTRA_DEVICE_NAME");

        ((TextView) view.findViewById(R.id.node_authentication_fragment_connecting_message))
                .setText(getResources().getString(R.string.lorvivel_sdk_connecting_to)+" \n" + deviceName);
        statusText = (TextView) view
                .findViewById(R.id.node_authentication_status_text);
        statusText.setText(getResources().getString(R.string.lorvivel_sdk_login_to)+" " + deviceName);
        statusText.setVisibility(View.INVISIBLE);

        rightIndicator = (Button) view.findViewById(R.id.node_authentication_status_right_indicator);

        leftIndicator = (Button) view.findViewById(R.id.node_authentication_status_left_indicator);

        connectingContainer = view
                .findViewById(R.id.node_authentication_fragment_connecting_container);

        webView = (WebView) view
                .findViewById(R.id.node_authentication_fragment_web_view);
        progressBar = (ProgressBar) view
                .findViewById(R.id.node_authentication_fragment_connecting_seek_bar);
        progressBar.setProgress(0);
        // Clearing the cache and all cookies before loading means each authorization starts with
        // no earlier web session.
        webView.clearCache(true);
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        // JavaScript and scripted window opening are enabled for the authorization pages. Password
        // saving is switched off only up to API 18.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT <= 18) {
            webView.getSettings().setSavePassword(false);
        }

        webView.setWebViewClient(new AuthenticationWebViewClient(this));
        // Without a URL, ResumeResultListener fills authUrl and calls loadAuthenticationUrl once
        // the request succeeds.
        if (authUrl == null) {
            state = stateResuming;

            AuthenticationManager session = AuthenticationManager.getInstance(getActivity());
            session.requestAuthenticationUrl(lorvivelId, requestTag,
                    new ResumeResultListener(this));
        } else {
            state = stateLoading;
            loadAuthenticationUrl();
        }
        handler.postDelayed(randomProgressTask, progressDelayMs);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // no interest in saving instance state for this fragment.
    }

    /**
     * Sends command 4 with the device's id and name when all of these hold: a callback exists, no
     * result was delivered, this is not a configuration change, and this is not the companion app.
     * onDismiss then runs whenever a callback exists.
     */
    @Override
    public void onDestroy() {
        // User didn't authenticate
        if (callback != null && !resultDelivered && !getActivity().isChangingConfigurations() && !NetworkUtils.isCompanionApp(getContext())) {
            Context context = getActivity();
            Intent delete_intent = new Intent(context, CommandService.class);
            delete_intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 4);
            delete_intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", deviceInfo.lorvivelId);
            delete_intent.putExtra("com.lorvivel.android.EXTRA_NAME", deviceInfo.name);
            CommandService.startWork(context.getApplicationContext(), delete_intent);
        }

        if (callback != null) {
            callback.onDismiss();
        }
        super.onDestroy();
    }

    /**
     * Needs authUrl set; it is called from onViewCreated, or from ResumeResultListener after the
     * URL arrives.
     */
    final void loadAuthenticationUrl() {
        webView.loadUrl(authUrl);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This manager's request queue is later used to cancel the tagged authorization-URL
        // request.
        volleyManager = ImageRequestManager.getInstance(getActivity());
    }

    /**
     * Stops both progress tasks and the pending URL request before marking the fragment destroyed,
     * so no callback runs against released views.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacks(randomProgressTask);
        handler.removeCallbacks(finishProgressTask);
        if (volleyManager != null) {
            volleyManager.getRequestQueue().cancelAll(requestTag);
        }
        destroyed = true;
        super.onDestroyView();
    }

    /**
     * Dismissing with state loss allowed lets this run after the host has saved its state. Any
     * exception is printed and onFailure is still called.
     */
    final void closeWithFailure() {
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (callback != null) {
            callback.onFailure();
        }
    }

}
