/*
 * Runs a multi-step login and app-authorization flow inside one activity by stacking a permissions
 * screen, phone login and SMS confirmation as fragments in a single container. A mode field
 * records the current step. Fragments call back through the LoginHost methods, and a broadcast
 * receiver registered in onCreate reacts to authentication actions by showing the next screen or
 * starting network requests. authenticateApp sends an authenticate request first and falls back to
 * approvePermissions when no access token comes back. Either success path stores tokens, saves the
 * authorized app and broadcasts completion, and the activity ends through
 * returnAuthenticateSuccess or returnAuthenticateFailure, which both set a result and finish.
 */
package com.lorvivel.dashboard.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment.Mode;
import com.lorvivel.dashboard.fragment.login.PermissionsFragment;
import com.lorvivel.dashboard.fragment.login.PhoneLoginFragment;
import com.lorvivel.dashboard.fragment.login.SmsVerificationFragment;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.networkproxy.data.response.ApiResponse;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.AnalyticsTracker;
import com.lorvivel.core.AppRegistrationPayload;
import com.lorvivel.core.AuthenticateRequest;
import com.lorvivel.core.AuthorizeRequest;
import com.lorvivel.core.AuthorizedAppStore;
import com.lorvivel.core.CurrentPlaceManager;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.LorvivelHelper;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.RequestParams;
import com.lorvivel.core.ResultCallback2;
import com.lorvivel.core.ServiceScheduler;

import java.util.ArrayList;
import java.util.List;

public class AppAuthenticationActivity extends AppCompatActivity implements LoginHost {

    /**
     * Every lookup and transaction in this class goes through this manager and the single
     * login_activity_fragments_container.
     */
    protected FragmentManager fragmentManager;
    /**
     * Null until setAppData runs; isAuthorizingOtherApp treats null as false, but authenticateApp,
     * the request callbacks and the return methods dereference it without a check, so a fragment
     * must call setAppData before those paths run.
     */
    private AuthorizedAppData authorizedApp;

    /**
     * Starts as the same list reference as authorizedApp.mPermissions and is written back to it in
     * persistAuthorization; returnAuthenticateSuccess iterates it, so it must be non-null by then.
     */
    private ArrayList<Permission> grantedPermissions;
    /**
     * Set to true only in persistAuthorization; until then the receiver ignores
     * event-definition-done broadcasts, so success cannot be reported before the app is saved.
     */
    private boolean authorizationPersisted;
    /**
     * Current step of the flow, changed by showFragment, showFragmentWithArgs, switchMode and
     * advanceMode.
     */
    protected BaseLoginFragment.Mode mode;

    public AppAuthenticationActivity() {
        fragmentManager = getSupportFragmentManager();
        mode = BaseLoginFragment.Mode.Init;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_login_activity);

        // The bottom dialog layout is applied only when NetworkUtils.isWeaveApp returns false.
        if (!NetworkUtils.isWeaveApp(this)) {
            LorvivelHelper.setBottomDialogLayout(this);
        }

        IntentFilter actionFilter = new IntentFilter("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE");
        actionFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED");
        actionFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
        actionFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
        actionFilter.addAction("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
        // deliver these actions to it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, actionFilter);
        }

        // With mode still Init, this pushes the permissions screen, so the launching intent must
        // carry extras or the getExtras() calls there throw.
        submitLogin();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; skipping it would leak the receiver past the
        // activity.
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.login_activity_fragments_container);

        // The visible fragment gets the first chance to consume back; a true result from
        // onBackPressed2 stops all handling here.
        if (currentFragment != null && currentFragment instanceof BaseLoginFragment
                && ((BaseLoginFragment) currentFragment).onBackPressed2()) {
            return;
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {

            // A single entry means only the first pushed fragment is left, so popping would empty
            // the container; instead the login counts as abandoned and the activity finishes with
            // error code 5.
            if (fragmentManager.getBackStackEntryCount() == 1) {
                AnalyticsTracker.getInstance().sendEvent(this, "Welcome Flow"
                        , "Login"
                        , "Failed to Login");
                returnAuthenticateFailure(5);

            } else if (fragmentManager.getBackStackEntryCount() == 2 && mode == BaseLoginFragment.Mode.SDKChangePhone) {
                fragmentManager.popBackStackImmediate();
                //noinspection ConstantConditions
                Bundle args = new Bundle();
                args.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
                showFragmentWithArgs(new PhoneLoginFragment(), BaseLoginFragment.Mode.LoginPhone, args);

            } else {
                // The mode is moved forward from its current value rather than read back from the
                // fragment that the pop reveals; for example, ConfirmPhone becomes CreateAccount
                // or LoginPhone depending on isNewAccount.
                advanceMode();
                fragmentManager.popBackStackImmediate();
            }

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches the flow's actions by case-insensitive comparison; exactly one branch runs per
     * broadcast.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE")) {
                // Starts the server-side authenticate request, which relies on setAppData having
                // stored the app.
                authenticateApp();

            } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE")) {
                // Clears the loading state on the visible fragment before pushing the confirmation
                // screen with the received token.
                hideFragmentProgress();
                Bundle args = new Bundle();
                args.putString("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN", intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"));
                showConfirmPhoneFragment(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"));

            } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION")) {
                // If the SMS screen is already showing in ConfirmPhone mode, the token is handed
                // to it instead of pushing a second confirmation fragment.
                Fragment fragmentInProgress = fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
                if (fragmentInProgress instanceof SmsVerificationFragment && mode == BaseLoginFragment.Mode.ConfirmPhone) {
                    ((SmsVerificationFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container)).setConfirmationToken(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN"));
                } else {
                    hideFragmentProgress();
                    showConfirmPhoneFragment(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN"));
                }

            } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")
                    && authorizationPersisted
                    && authorizedApp != null
                    && authorizedApp.mPackageName.equals(intent.getStringExtra("com.lorvivel.android.EXTRA_PACKAGE"))) {
                // Reached only after persistAuthorization and only when the broadcast's package
                // matches the app being authorized, so completions for other packages are ignored.
                onAuthenticationSuccess();

            } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED")) {
                // The failure intent is forwarded to the visible fragment; the cast assumes every
                // fragment in the container extends BaseLoginFragment.
                BaseLoginFragment fragmentInProgress = (BaseLoginFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
                if (fragmentInProgress != null) {
                    fragmentInProgress.onAuthFailure(intent);
                }
            }
        }
    };

    /**
     * Records the failed login event, then ends the activity with the given code through
     * returnAuthenticateFailure.
     */
    @Override
    public void setErrorCode(int errorCode) {
        AnalyticsTracker.getInstance().sendEvent(this,
                "Welcome Flow"
                , "Login"
                , "Failed to Login");
        returnAuthenticateFailure(errorCode);
    }

    /**
     * Indexing values() by the ordinal yields the same constant as mode. Transitions: LoginPhone
     * and CreateAccount go to SDKPermissionsScreen, ConfirmPhone goes to CreateAccount or
     * LoginPhone, SDKChangePhone goes to LoginPhone, and Init and SDKPermissionsScreen stay
     * unchanged.
     */
    protected void advanceMode() {
        Mode currentMode = Mode.values()[mode.ordinal()];
        switch (currentMode) {
            case LoginPhone:
                mode = Mode.SDKPermissionsScreen;
                break;
            case ConfirmPhone:
                mode = isNewAccount() ?
                        BaseLoginFragment.Mode.CreateAccount
                        : BaseLoginFragment.Mode.LoginPhone;
                break;
            case CreateAccount:
                mode = Mode.SDKPermissionsScreen;
                break;
            case SDKChangePhone:
                mode = Mode.LoginPhone;
                break;
            case Init:
            case SDKPermissionsScreen:
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Shows the screen that follows the current mode; LoginPhone, ConfirmPhone and SDKChangePhone
     * are left unchanged here.
     */
    @Override
    public void submitLogin() {

        Mode currentMode = Mode.values()[mode.ordinal()];
        switch (currentMode) {
            case Init:
                Bundle bundle = new Bundle();
                // App id, hash key, secret and phone number are copied from the launching intent
                // into the permissions screen's arguments.
                bundle.putString("com.lorvivel.android.EXTRA_APP_ID", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID"));
                bundle.putString("com.lorvivel.android.EXTRA_APP_HASH_KEY", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"));
                bundle.putString("com.lorvivel.android.EXTRA_APP_SECRET", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"));
                bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
                showFragmentWithArgs(new PermissionsFragment(), BaseLoginFragment.Mode.SDKPermissionsScreen, bundle);
                break;
            case SDKPermissionsScreen:
                showFragment(new PhoneLoginFragment(), BaseLoginFragment.Mode.LoginPhone);
                break;
            case LoginPhone:
                break;
            case ConfirmPhone:
                break;
            case SDKChangePhone:
                break;
            case CreateAccount:
                // After account creation the confirmation screen is pushed without a token.
                hideFragmentProgress();
                showConfirmPhoneFragment(null);
                break;
        }
    }

    /**
     * Fragments are added on top rather than replaced, so earlier screens stay underneath and back
     * pops reveal them. commitAllowingStateLoss avoids an exception when committing after state is
     * saved, at the cost of losing the transaction if the activity is recreated. The mode is
     * updated at once even though the commit runs asynchronously.
     */
    protected void showFragment(BaseLoginFragment fragment, Mode nextMode) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment.setHost(this);

        transaction.setCustomAnimations(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_fade_out);
        transaction.add(R.id.login_activity_fragments_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        mode = nextMode;
    }

    /**
     * Same as showFragment, except that the arguments are attached before the fragment is added.
     */
    protected void showFragmentWithArgs(BaseLoginFragment fragment, Mode nextMode, Bundle args) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment.setHost(this);
        fragment.setArguments(args);

        transaction.setCustomAnimations(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_fade_out);
        transaction.add(R.id.login_activity_fragments_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        mode = nextMode;
    }

    /**
     * Scans every attached fragment and returns the first non-empty number from a
     * PhoneLoginFragment. For example, with two such fragments where the first has an empty field,
     * the second one's number is returned; null comes back when none has a number.
     */
    public String getLoginPhoneNumber() {
        List<Fragment> list = fragmentManager.getFragments();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof PhoneLoginFragment) {
                    PhoneLoginFragment fragment = (PhoneLoginFragment) list.get(i);
                    String number = fragment.getPhoneNumber();
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    } else {
                        return number;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Only the first PhoneLoginFragment found is consulted; its hasPendingChanges result decides,
     * and false is returned when there is none.
     */
    private boolean isNewAccount() {
        List<Fragment> list = fragmentManager.getFragments();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof PhoneLoginFragment) {
                    PhoneLoginFragment fragment = (PhoneLoginFragment) list.get(i);
                    return fragment.hasPendingChanges();
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the mode actually changed, so callers can tell a no-op apart.
     */
    @Override
    public boolean switchMode(Mode newMode) {
        if (mode != newMode) {
            mode = newMode;
            return true;
        }
        return false;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    /**
     * The payload combines the app id from authorizedApp with the secret and hash key from the
     * intent and the granted permissions. A success with an empty access token falls back to
     * approvePermissions with the app's stored permissions; a success with a token stores it and
     * completes.
     */
    protected void authenticateApp() {
        AppRegistrationPayload payload = new AppRegistrationPayload(authorizedApp.mAppId, getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"), getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"), "android", Permission.getPermissionArrayForAuthentication(grantedPermissions));
        new AuthenticateRequest(new RequestParams(this, MapUrls.BASE_URL, 1, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData result, Object contextObj) {
                FileLogger.getInstance(getApplicationContext()).logRequest("api/v1/oauth/authenticate", 1, true);
                if (result instanceof ApiResponse) {
                    ApiResponse response = (ApiResponse) result;

                    if (response.data != null) {
                        if (TextUtils.isEmpty(response.data.getAccessToken())) {
                            approvePermissions(authorizedApp.mPermissions);

                        } else {
                            // The shared access token is overwritten only when this app authorizes
                            // itself, while the app token is stored under the app id for every
                            // app.
                            if (!isAuthorizingOtherApp()) {
                                PreferencesManager.getInstance(getApplicationContext()).setAccessToken(response.data.getAccessToken());
                            }

                            PreferencesManager.getInstance(getApplicationContext()).putString2(authorizedApp.mAppId, response.data.getAppToken());
                            // Persisting first sets authorizationPersisted before completion is
                            // broadcast, so a following event-definition-done broadcast is
                            // accepted.
                            persistAuthorization();
                            broadcastAuthenticationComplete(response.data.getAppToken(), response.data.getAccessToken());
                        }
                    }
                }
            }

            @Override
            public void onResultError(String error, Object contextObj) {
                FileLogger.getInstance(getApplicationContext()).logRequest("api/v1/oauth/authenticate", 1, false);

                // On error, this app retries through approvePermissions, while another app has the
                // access token cleared and the flow fails with code 2.
                if (!isAuthorizingOtherApp()) {
                    approvePermissions(authorizedApp.mPermissions);
                } else {
                    PreferencesManager.getInstance(getApplicationContext()).setAccessToken(null);

                    setErrorCode(2);
                }
            }
        }), payload).enqueue();
    }

    /**
     * Unlike authenticateApp, the payload's app id comes from the intent extras. On success,
     * tokens are stored and completion is broadcast exactly as in authenticateApp.
     */
    @Override
    public void approvePermissions(final ArrayList<Permission> permissions) {
        AppRegistrationPayload payload = new AppRegistrationPayload(getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID"), getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"), getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"), "android", Permission.getPermissionArrayForAuthentication(permissions));
        new AuthorizeRequest(new RequestParams(this, MapUrls.BASE_URL, 1, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData result, Object contextObj) {
                FileLogger.getInstance(getApplicationContext()).logRequest("api/v1/oauth/authorize", 1, true);
                if (result instanceof ApiResponse) {
                    ApiResponse response = (ApiResponse) result;

                    if (response.data != null) {
                        if (!isAuthorizingOtherApp()) {
                            PreferencesManager.getInstance(getApplicationContext()).setAccessToken(response.data.getAccessToken());
                        }

                        PreferencesManager.getInstance(getApplicationContext()).putString2(authorizedApp.mAppId, response.data.getAppToken());

                        persistAuthorization();
                        broadcastAuthenticationComplete(response.data.getAppToken(), response.data.getAccessToken());
                    }
                }
            }

            @Override
            public void onResultError(String error, Object contextObj) {
                FileLogger.getInstance(getApplicationContext()).logRequest("api/v1/oauth/authorize", 1, false);
                // On failure the app token stored under this app id is cleared, and the shared
                // access token is cleared only for this app itself.
                PreferencesManager.getInstance(getApplicationContext()).putString2(authorizedApp.mAppId, null);

                if (!isAuthorizingOtherApp()) {
                    PreferencesManager.getInstance(getApplicationContext()).setAccessToken(null);
                }

                BaseLoginFragment inProgress = (BaseLoginFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
                // A missing access token while the permissions screen is visible shows the
                // permission list again; any other error logs out and fails with code 2.
                if (error.equalsIgnoreCase("access_token_missing") && (inProgress instanceof PermissionsFragment)) {
                    ((PermissionsFragment) inProgress).showPermissions(permissions);

                } else {
                    ServiceScheduler.getInstance().logout(AppAuthenticationActivity.this);
                    setErrorCode(2);
                }
            }
        }), payload).enqueue();
    }

    /**
     * Writes the granted permissions back onto the app before saving it, marks it persisted, then
     * starts LorvivelService with command 51.
     */
    private void persistAuthorization() {
        authorizedApp.mPermissions = grantedPermissions;
        AuthorizedAppStore.getInstance().save(this, authorizedApp);
        authorizationPersisted = true;

        Intent intentService = new Intent(this, LorvivelService.class);
        intentService.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
        startService(intentService);
    }

    /**
     * When NetworkUtils.isWeaveReady is true, tokens are broadcast only to the authorized package.
     * Another app finishes at once, while this app waits for the event-definition-done broadcast.
     * Otherwise a fine-location request is shown, and cancelAuthorization runs if
     * openPermissionDialog returns false.
     */
    private void broadcastAuthenticationComplete(String appToken, String accessToken) {
        if (NetworkUtils.isWeaveReady(this)) {
            Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP");
            intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", authorizedApp.mPackageName);

            intent.putExtra("com.lorvivel.android.EXTRA_TOKEN", appToken);
            intent.putExtra("com.lorvivel.android.EXTRA_SDK_TOKEN", accessToken);
            intent.putExtra("com.lorvivel.android.EXTRA_APP_ID", authorizedApp.mAppId);
            intent.setPackage(authorizedApp.mPackageName);
            sendBroadcast(intent);

            if (isAuthorizingOtherApp()) {
                onAuthenticationSuccess();
            }

        } else {
            if (!StateAlertManager.getInstance().openPermissionDialog(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                cancelAuthorization();
            }
        }
    }

    /**
     * Sets both the app and the granted permissions; grantedPermissions shares the app's list
     * until persistAuthorization assigns it back.
     */
    @Override
    public void setAppData(AuthorizedAppData authorizedApp) {
        this.authorizedApp = authorizedApp;
        this.grantedPermissions = authorizedApp.mPermissions;
    }

    @Override
    public AuthorizedAppData getAppData() {
        return authorizedApp;
    }

    /**
     * Compares the target package with this app's package; a null app counts as this app.
     */
    public boolean isAuthorizingOtherApp() {
        return authorizedApp != null && !authorizedApp.mPackageName.equals(getPackageName());
    }

    /**
     * Assumes a BaseLoginFragment is in the container; it is cast directly.
     */
    protected void hideFragmentProgress() {
        ((BaseLoginFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container)).setLoading(false);
    }

    /**
     * For request code 1789, each granted fine-location entry triggers a high-accuracy location
     * request and removes that permission's notification. cancelAuthorization then runs whatever
     * the code or grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 1789) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    CurrentPlaceManager.getInstance().requestLocation(this, BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
                    StateAlertManager.getInstance().removeNotification(this, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        }

        cancelAuthorization();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns a fixed label, which both return methods pass as the A/B test event value.
     */
    @Override
    public String getPhoneNumber() {
        return "Authentication Version1";
    }

    private void onAuthenticationSuccess() {
        // Disabled sensors are reported only when another app is being authorized.
        if (isAuthorizingOtherApp()) {
            SensorsManager.getInstance().notifyDisabledSensors(this);
        }

        AnalyticsTracker.getInstance().sendEvent(this, "Welcome Flow"
                , "Login"
                , "Login finished successfully");

        returnAuthenticateSuccess();
    }

    /**
     * Does nothing for another app; for this app it restarts the SDK with the app id and leaves
     * the activity open.
     */
    private void cancelAuthorization() {
        if (isAuthorizingOtherApp()) {
            return;
        }

        ServiceScheduler.getInstance().restartSdk(getApplicationContext(), authorizedApp.mAppId);
    }

    /**
     * Overridable factory for the confirmation screen used by showConfirmPhoneFragment.
     */
    protected SmsVerificationFragment createConfirmPhoneFragment() {
        return new SmsVerificationFragment();
    }

    protected void showConfirmPhoneFragment(final String confirmToken) {
        Bundle bundle = new Bundle();
        // Prefers the number typed into a PhoneLoginFragment and falls back to the intent's phone
        // extra when that is empty or null.
        String phone = getLoginPhoneNumber();
        phone = TextUtils.isEmpty(phone) ? getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER") : phone;

        bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", phone);
        // The token argument is added only when non-empty, so the CreateAccount path passes none.
        if (!TextUtils.isEmpty(confirmToken)) {
            bundle.putString("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", confirmToken);
        }
        showFragmentWithArgs(createConfirmPhoneFragment(), BaseLoginFragment.Mode.ConfirmPhone, bundle);
    }

    /**
     * Builds the result from the app token stored under the app id, the stored user id and each
     * granted permission serialized to JSON. It broadcasts this to the authorized package only,
     * then returns the token and user id as a RESULT_OK intent and finishes.
     */
    public void returnAuthenticateSuccess() {
        ServiceScheduler.getInstance().scheduleNodeSync(getApplicationContext());
        AnalyticsTracker.getInstance().sendAbTestEvent(this, "Authentication success", getPhoneNumber());

        ArrayList<String> permissions = new ArrayList<>();
        for (int i = 0; i < grantedPermissions.size(); i++) {
            permissions.add(grantedPermissions.get(i).toJson().toString());
        }

        AuthenticateData data = new AuthenticateData(
                PreferencesManager.getInstance(this).getString(authorizedApp.mAppId)
                , PreferencesManager.getInstance(this).getLorvivelId()
                , permissions
        );

        Intent broadcastIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        broadcastIntent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", data);
        broadcastIntent.setPackage(authorizedApp.mPackageName);
        sendBroadcast(broadcastIntent);

        Intent intent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        intent.putExtra("com.lorvivel.android.EXTRA_TOKEN", data.getAccessToken());
        intent.putExtra("com.lorvivel.android.EXTRA_USER_LORVIVEL_ID", data.getLorvivelUserId());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The failure broadcast has no target package and carries only the code, which is also used
     * directly as the activity result code, for example 5 when back is pressed on the first
     * screen.
     */
    public void returnAuthenticateFailure(int errorCode) {
        AnalyticsTracker.getInstance().sendAbTestEvent(this, "Authentication failed", getPhoneNumber());

        Intent intent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
        intent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", errorCode);
        sendBroadcast(intent);

        setResult(errorCode);
        finish();
    }
}
