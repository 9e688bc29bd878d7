/*
 * Runs a dialog that walks the user through a web login for one device, identified by the lorvivel
 * id in the arguments. If no URL is passed, it first fetches one through NodeRequester and then
 * loads it into a WebView. While the page loads, a fake progress bar advances on a Handler. The
 * WebViewClient watches each navigation: a host containing ApiConfig.apiHost marks the redirect as
 * reached, and any other new URL switches the header to the authorize step. When a page finishes
 * before that redirect, finishRunnable fills the bar and reveals the page. When one finishes after
 * it, onAuthorizedFlow starts LorvivelService and dismisses. AuthListener hears about dismissal,
 * authorization and destruction, and onDestroy removes the node when the dialog closes
 * unauthorized.
 */
package com.lorvivel.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.commands.RemoveNodeCommand;
import com.lorvivel.standalonesdk.R;

import java.util.Random;

public class DeviceAuthenticationFragment extends DialogFragment {

    /**
     * Drives both progressRunnable and finishRunnable; onDestroyView removes their pending
     * callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Values for state. progressRunnable only keeps rescheduling itself while state is
     * STATE_INITIAL or STATE_LOADING, so moving to any other value halts the fake progress.
     */
    private final int STATE_INITIAL = 0;
    private final int STATE_LOADING = 1;
    private final int STATE_ERROR = 2;
    private final int STATE_READY = 3;
    private final int STATE_AUTHORIZE = 4;

    /**
     * Overwritten in onViewCreated according to whether a URL argument was supplied.
     */
    private int state = STATE_LOADING;

    private TextView statusText;
    private Button leftIndicator;
    private Button rightIndicator;
    private String url;

    /**
     * Set in onDestroyView. The runnables and shouldOverrideUrlLoading check it so that callbacks
     * arriving after teardown do not touch released views.
     */
    private boolean destroyed = false;

    /**
     * The last URL seen by shouldOverrideUrlLoading. isDenied scans it after the redirect is
     * reached.
     */
    private Uri redirectUri;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 16973839);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a cloned inflater wrapped in LorvivelTheme gives the layout the SDK
        // theme whatever the host activity's theme is.
        return inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.LorvivelTheme)).inflate(R.layout.node_authentication_fragment, container, false);
    }

    /**
     * Milliseconds between progressRunnable ticks.
     */
    private long progressDelay = 1000;
    /**
     * Fake progress percentage. Random steps of 0 to 7 can carry it past 100; for example, 97 + 6
     * gives 103.
     */
    private int progress = 0;

    /**
     * Tags this dialog's NodeRequester request so onDestroyView can cancel it through
     * RequestManager's queue.
     */
    private Object requestTag = new Object();
    private String lorvivelId;
    private String deviceName;

    private View connectingContainer;

    private WebView webView;
    /**
     * Supplied by show2 through setNode rather than through the arguments. onDestroy reads its
     * lorvivelId and name.
     */
    private com.lorvivel.android.object.Node2 node;
    private ProgressBar progressBar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EXTRA_LORVIVEL_ID is required. A missing EXTRA_URL makes the dialog fetch the OAuth URL for
        // this id.
        lorvivelId = getArguments().getString("com.lorvivel.android.EXTRA_LORVIVEL_ID");
        if (lorvivelId == null) {
            throw new IllegalStateException("You must provide in the arguments for this fragment -com.lorvivel.android.EXTRA_LORVIVEL_ID parameter");
        }
        url = getArguments().getString("com.lorvivel.android.EXTRA_URL");
        deviceName = getArguments().getString("com.lorvivel.android.EXTRA_DEVICE_NAME");

        TextView connectingText = (TextView) view.findViewById(R.id.node_authentication_fragment_connecting_message);
        connectingText.setText(getResources().getString(R.string.lorvivel_sdk_connecting_to) + " \n" + deviceName);

        statusText = (TextView) view.findViewById(R.id.node_authentication_status_text);
        statusText.setText(getResources().getString(R.string.lorvivel_sdk_login_to) + " " + deviceName);
        // Hidden until finishRunnable reveals the loaded page.
        statusText.setVisibility(View.INVISIBLE);

        rightIndicator = (Button) view.findViewById(R.id.node_authentication_status_right_indicator);
        leftIndicator = (Button) view.findViewById(R.id.node_authentication_status_left_indicator);

        connectingContainer = view.findViewById(R.id.node_authentication_fragment_connecting_container);
        webView = (WebView) view.findViewById(R.id.node_authentication_fragment_web_view);
        progressBar = (ProgressBar) view.findViewById(R.id.node_authentication_fragment_connecting_seek_bar);
        progressBar.setProgress(0);
        // Must run before the first loadUrl so that the cleared cookies, the settings and the
        // redirect-watching client apply to the login page.
        configureWebView();
        // With no URL argument, the URL is fetched first and state stays STATE_INITIAL until it
        // arrives; otherwise the given URL loads at once.
        if (url == null) {
            state = STATE_INITIAL;
            resumeAuthentication();
        } else {
            state = STATE_LOADING;
            loadUrl();
        }
        // First fake-progress tick one second after the view is created.
        handler.postDelayed(progressRunnable, progressDelay);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        // Removes the node only when the dialog goes away unauthorized for a reason other than a
        // configuration change, and not when NetworkUtils.isWeaveApp reports true. A rotation
        // therefore keeps the node.
        if(listener != null && !authorized && !getActivity().isChangingConfigurations()){
            if(!NetworkUtils.isWeaveApp(getContext())){
                RemoveNodeCommand.start(getActivity(), node.lorvivelId, node.getName());
            }
        }
        if (listener != null) {
            // Fired on every destroy, authorized or not.
            listener.onDestroyed();
        }
        super.onDestroy();
    }



    private void loadUrl() {
        webView.loadUrl(url);
    }

    /**
     * Asks NodeRequester for the login URL. A result whose isSuccess is false changes nothing, so
     * the dialog stays in STATE_INITIAL with progress ticking up to 100 and then stopping.
     */
    private void resumeAuthentication() {
        NodeRequester nodeRequester = NodeRequester.getInstance(getActivity());
        nodeRequester.request(lorvivelId, requestTag, new NodeRequester.NodeRequestCallback() {
            @Override
            public void onSuccess(ResultParser result) {
                if (result.isSuccess()) {
                    // A successful result is assumed to be an OAuthUrlParser; any other parser
                    // type would throw ClassCastException here.
                    OAuthUrlParser parser = (OAuthUrlParser) result;
                    url = parser.getOauthUrl();
                    state = STATE_LOADING;
                    loadUrl();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed request ends the flow with a toast, and dismissWithError also calls
                // onDismissed.
                state = STATE_ERROR;
                Toast.makeText(getActivity(), getString(R.string.lorvivel_sdk_message_error_resume_authentication), Toast.LENGTH_LONG).show();
                dismissWithError();
            }
        });
    }

    private Random random = new Random();

    /**
     * Each tick adds 0 to 7 and reschedules itself one second later, stopping once progress
     * reaches 100 or the state leaves loading. At an average of 3.5 per tick, reaching 100 takes
     * about 29 seconds.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(destroyed){
                return;
            }
            if ((state == STATE_LOADING || state == STATE_INITIAL) && progress < 100) {
                progress += random.nextInt(8);
                progressBar.setProgress(progress);
                handler.postDelayed(progressRunnable, progressDelay);
            }
        }
    };

    private RequestManager requestManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        requestManager = RequestManager.getInstance(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Stops pending ticks and cancels the outstanding request before setting destroyed, so any
        // callback that still runs returns early.
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(finishRunnable);
        if (requestManager != null) {
            requestManager.getRequestQueue().cancelAll(requestTag);
        }
        destroyed = true;
        super.onDestroyView();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // Clearing the cache and all cookies makes each login start with no earlier session.
        webView.clearCache(true);
        CookieSyncManager.createInstance(getContext());
        CookieManager.getInstance().removeAllCookie();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // setSavePassword is only called on API 18 and below.
        if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
            webView.getSettings().setSavePassword(false);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(destroyed){
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Every navigation is recorded, including the redirect itself, so isDenied sees
                // the final URL.
                redirectUri = Uri.parse(url);

                // A plain substring test on the host: any host containing ApiConfig.apiHost counts
                // as the redirect.
                if (redirectUri != null && redirectUri.getHost() != null && redirectUri.getHost().contains(ApiConfig.apiHost)) {
                    redirectReached = true;
                } else if (!url.equalsIgnoreCase(DeviceAuthenticationFragment.this.url)) {
                    state = STATE_AUTHORIZE;
                    statusText.setText(getResources().getString(R.string.lorvivel_sdk_authorize) + " " + deviceName);
                    rightIndicator.setBackgroundColor(getResources().getColor(android.R.color.white));
                }

                // Reload the page with encoded '=' signs decoded
                if (url.contains("%3D")) {
                    webView.loadUrl(url.replace("%3D", "="));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error ends the whole flow, even after the page has been shown.
                super.onReceivedError(view, errorCode, description, failingUrl);
                state = STATE_ERROR;
                Toast.makeText(getActivity(), getString(R.string.lorvivel_sdk_message_error_load_authentication_url), Toast.LENGTH_LONG).show();
                dismissWithError();

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // After the redirect has been seen, each page finish runs onAuthorizedFlow. Before
                // that, progressRunnable is stopped and finishRunnable runs synchronously to
                // complete the bar.
                if (redirectReached) {
                    onAuthorizedFlow();
                } else {
                    state = STATE_ERROR;
                    handler.removeCallbacks(progressRunnable);
                    finishRunnable.run();
                }
            }
        });
    }

    /**
     * Set once a redirect host is seen and never reset.
     */
    private boolean redirectReached = false;

    /**
     * Adds 1 every 10 ms until progress reaches 100. From 60 that is 40 ticks, about 400 ms. Then
     * it shows the WebView and status text, hides the connecting view and whitens the left
     * indicator. Progress already at or above 100 reveals the page immediately.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if(destroyed){
                return;
            }
            if (progress < 100) {
                progress++;
                progressBar.setProgress(progress);
                handler.postDelayed(this, 10);
            } else {
                handler.removeCallbacks(this);
                state = STATE_READY;
                webView.setVisibility(View.VISIBLE);
                connectingContainer.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.VISIBLE);
                leftIndicator.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
        }
    };


    /**
     * Package-visible flag that onDestroy reads to decide whether to remove the node.
     */
    boolean authorized = false;
    protected void onAuthorizedFlow() {

        // A detached fragment skips the flow entirely, leaving authorized false.
        if(getActivity() == null){
            return;
        }
        authorized = true;

        Intent intent = new Intent(getActivity(), LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
        getActivity().startService(intent);

        // Dismissal comes first, so the listener receives onDismissed before onAuthorized.
        // onAuthorized is skipped when the redirect URL looks like a denial.
        dismissWithError();
        if (listener != null && !isDenied()) {
            listener.onAuthorized();
        }

    }

    private void dismissWithError() {
        // Any exception from dismissing is logged and swallowed, so onDismissed still fires.
        try {
            dismissAllowingStateLoss();
        } catch ( Exception e){
            e.printStackTrace();
        }
        if(listener != null){
            listener.onDismissed();
        }

    }

    private boolean isDenied(){
        // Matches the substrings anywhere in the whole URL, including the path and the query. For
        // example, "...?error=access_denied" returns true.
        if (redirectUri != null && redirectUri.toString() != null && (redirectUri.toString().contains("denied") ||
                redirectUri.toString().contains("deny") ||
                redirectUri.toString().contains("error") ||
                redirectUri.toString().contains("cancel"))) {
            return true;
        }
        return false;
    }

    private AuthListener listener;

    public void setListener(AuthListener listener){
        this.listener = listener;
    }

    /**
     * Removes any dialog already shown under the same tag and adds this transaction to the back
     * stack, so pressing back pops the dialog. The arguments must carry the lorvivel id, and may
     * carry the URL and device name that onViewCreated reads.
     */
    public static void show2(FragmentActivity context, AuthListener listener, Bundle arguments, com.lorvivel.android.object.Node2 node) {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("DEVICE_AUTHENTICATION_FRAGMENT_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DeviceAuthenticationFragment fragment = new DeviceAuthenticationFragment();
        fragment.setListener(listener);
        fragment.setArguments(arguments);
        fragment.setNode(node);
        fragment.show(ft, "DEVICE_AUTHENTICATION_FRAGMENT_TAG");
    }

    public void setNode(com.lorvivel.android.object.Node2 node) {
        this.node = node;
    }

    /**
     * onDismissed fires from every dismissal path in this class, and onDestroyed fires from
     * onDestroy.
     */
    public interface AuthListener {
        void onAuthorized();
        void onDismissed();
        void onDestroyed();
    }

}
