/*
 * Runs the SDK login as a stack of fragments inside one activity, and relays the outcome to the
 * caller through an activity result and broadcasts. clearState reads the launch extras and picks
 * the next screen from the current mode. launchFragment pushes each screen and records the new
 * mode. A receiver registered in onCreate moves the flow on when phone, confirmation, completion,
 * failure or event-definition actions arrive. The completion action and setPermissions each send
 * one server request; on success both store tokens, save the authorized app and start
 * CommandService before handing off or prompting for location. The completion paths read
 * authorizedApp, so setAuthorizedApp must have run first.
 */
package com.lorvivel.dashboard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment.Mode;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.command.ApiResponse;
import com.lorvivel.command.AppRegistrationBody;
import com.lorvivel.command.AuthorizedAppsTableHandler;
import com.lorvivel.command.LocationHelper;
import com.lorvivel.command.LoginController;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.LorvivelEndpoints;
import com.lorvivel.command.OAuthAuthenticateRequest;
import com.lorvivel.command.OAuthAuthorizeRequest;
import com.lorvivel.command.PermissionsFragment;
import com.lorvivel.command.PhoneLoginFragment;
import com.lorvivel.command.PhoneVerificationFragment;
import com.lorvivel.command.RequestCallback;
import com.lorvivel.command.RequestParams;
import com.lorvivel.command.SharedInstance;
import com.lorvivel.command.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity holding the lorvivel sdk login
 */
public class AppAuthenticationActivity extends AppCompatActivity implements LoginController {
    /**
     * Used for every fragment lookup and transaction in this activity, and assigned once in the
     * constructor.
     */
    protected FragmentManager fragmentManager;
    /**
     * Current step of the flow. It starts at Init and changes through switchMode, which
     * launchFragment and onBackPressed call; clearState and onBackPressed both branch on it.
     */
    protected BaseLoginFragment.Mode mode;
    /**
     * Permission list for the app. setAuthorizedApp fills it from the app's own list and a
     * successful authorize in setPermissions replaces it. completeAuthentication serializes each
     * entry to JSON, so it must be non-null by then.
     */
    ArrayList<Permission> permissions;
    /**
     * App being authorized, supplied through setAuthorizedApp. It is null until then;
     * isThirdPartyApp treats null as self-authorization, but the completion paths dereference it
     * directly.
     */
    AuthorizedAppData authorizedApp;
    /**
     * Becomes true only after the app record has been saved by either request; the
     * event-definition-done action finishes the flow only once this is set.
     */
    private boolean authorizationPersisted;

    /**
     * Dispatches on the action string, compared case-insensitively. onCreate registers it for five
     * actions and onDestroy unregisters it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Completion action. The registration body takes the app id from authorizedApp, and
            // the secret, hash key and optional external id from the launch extras, plus platform
            // "android" and the permission array built from the current list.
            if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE")) {
                final AppAuthenticationActivity activity = AppAuthenticationActivity.this;
                Bundle bundle = activity.getIntent().getExtras();
                if (null != bundle) {
                    AppRegistrationBody body = new AppRegistrationBody(activity.authorizedApp.mAppId,
                            bundle.getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                            bundle.getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"),
                            "android",
                            Permission.getPermissionArrayForAuthentication(activity.permissions),
                            bundle.getString("com.lorvivel.android.EXTRA_EXTERNAL_ID",
                                    null));
                    // The authenticate request goes to the auth URL. Its callback chooses between
                    // three outcomes: fall back to authorize, hand off to the companion app, or
                    // prompt for location and send commands.
                    OAuthAuthenticateRequest authenticate = new OAuthAuthenticateRequest(new RequestParams(activity,
                            LorvivelEndpoints.getAuthUrl(activity.getApplicationContext()),
                            1, new RequestCallback() {
                        @Override
                        public void onResultSuccess(BaseResponseData response, Object object) {
                            Logger.log(activity.getApplicationContext(), Logger.Level.INFO, Logger.Category.AUTHENTICATION,
                                    Logger.Type.CALLBACK, "AppAuthenticationActivity", "onUserLoggedIn()", "SUCCESS");
                            if (response instanceof ApiResponse) {
                                ApiResponse apiResponseEntity = (ApiResponse) response;
                                if (null != apiResponseEntity.data) {
                                    // When no SDK token comes back, the flow falls back to
                                    // setPermissions with the app's stored permissions, which
                                    // sends a separate authorize request.
                                    if (TextUtils.isEmpty(apiResponseEntity.data.sdkToken)) {
                                        activity.setPermissions(activity.authorizedApp.mPermissions);
                                        return;
                                    }
                                    // sdk token
                                    if (!activity.isThirdPartyApp()) {
                                        // The SDK token becomes the access token only when the app
                                        // is authorizing itself; for a third-party app the stored
                                        // access token is left as it was. The user token is stored
                                        // in both cases.
                                        UserSession.getInstance(activity.getApplicationContext()).setAccessToken(apiResponseEntity.data.sdkToken);
                                    }
                                    UserSession.getInstance(activity.getApplicationContext()).setUserAccessToken(apiResponseEntity.data.userToken);
                                    // Copying the current list into the record before saving makes
                                    // the persisted record hold the permissions that were just
                                    // approved. The flag that allows event-definition completion
                                    // is set only after this save.
                                    activity.authorizedApp.mPermissions = activity.permissions;
                                    AuthorizedAppsTableHandler.getInstance();
                                    AuthorizedAppsTableHandler.save(activity, activity.authorizedApp);
                                    activity.authorizationPersisted = true;

                                    // CommandService is started with command 51 only after the
                                    // record is saved and the flag is set.
                                    Intent serviceIntent = new Intent(activity, CommandService.class);
                                    serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
                                    activity.startService(serviceIntent);

                                    // isWeave requires both the companion app to be installed and
                                    // UserSession to report a login. In that case the tokens and
                                    // app id go out by broadcast, and the method returns before
                                    // the location prompt and command sending.
                                    boolean isWeave = NetworkUtils.isCompanionAppInstalled(activity) && UserSession.getInstance(activity).isWeaveLoggedIn();
                                    if (isWeave) {
                                        Intent broadcastIntent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP");
                                        broadcastIntent.putExtra("com.lorvivel.android.AUTHORIZED_APP", activity.authorizedApp.mPackageName);
                                        broadcastIntent.putExtra("com.lorvivel.android.EXTRA_TOKEN", apiResponseEntity.data.userToken);
                                        broadcastIntent.putExtra("com.lorvivel.android.EXTRA_SDK_TOKEN", apiResponseEntity.data.sdkToken);
                                        broadcastIntent.putExtra("com.lorvivel.android.EXTRA_APP_ID", activity.authorizedApp.mAppId);
                                        broadcastIntent.setPackage(activity.authorizedApp.mPackageName);
                                        broadcastIntent.setComponent(new ComponentName(activity, LorvivelReceiver.class));
                                        activity.sendBroadcast(broadcastIntent);
                                        // if we were in third app mode, and app in now registered, close this Activity
                                        if (activity.isThirdPartyApp()) {
                                            activity.completeAuthentication();
                                        }
                                        return;
                                    }
                                    // If openPermissionDialog returns false, commands are sent
                                    // straight away. If it returns true, sending waits for
                                    // onRequestPermissionsResult, which calls notifyAppAuthorized
                                    // whatever the result.
                                    if (!StateAlertManager.getInstance().openPermissionDialog(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                                        activity.notifyAppAuthorized();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onResultError(String errorMessage, Object payload) {
                            Logger.log(activity.getApplicationContext(), Logger.Level.ERROR,
                                    Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "AppAuthenticationActivity",
                                    "onUserLoggedIn()", "FAILED: " + errorMessage);
                            // outside third party mode, retry with the app's permissions
                            if (!activity.isThirdPartyApp()) {
                                activity.setPermissions(activity.authorizedApp.mPermissions);
                                return;
                            }
                            // In third-party mode a failure clears the access token and ends the
                            // activity with status 2.
                            UserSession.getInstance(activity.getApplicationContext()).setAccessToken(null);
                            activity.setStatus(2);
                        }
                    }), body
                    );
                    authenticate.enqueue();
                } else {
                    // Without launch extras no request can be built, so the activity ends with
                    // status 28 through setStatus.
                    Logger.getInstance(activity).log(Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                            Logger.Type.DEFAULT, "AppAuthenticationActivity",
                            "onUserLoggedIn()", "Intent.getExtras return null - no Bundle is associated with this Activity" +
                                    " - cannot complete login process.");
                    SDKUtils.errorCodeToString(28);
                    activity.setStatus(28);
                }
            } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE")) {
                // Clears the busy state of the screen on top, then pushes the verification screen.
                // The identifying token is passed in as that screen's confirmation token.
                stopLoading();
                Bundle bundle = new Bundle();
                bundle.putString("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN", intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"));
                showConfirmPhone(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"));
            } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION")) {
                // if we already in confirm phase, just grab a new confirmation token
                if (fragmentManager.findFragmentById(R.id.login_activity_fragments_container) instanceof PhoneVerificationFragment &&
                        mode == BaseLoginFragment.Mode.ConfirmPhone) {
                    ((PhoneVerificationFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container)).confirmationToken = intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN");
                } else {
                    // Outside the confirm step, the verification screen is pushed fresh with the
                    // confirmation token from the intent.
                    stopLoading();
                    showConfirmPhone(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN"));
                }
            } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE") && authorizationPersisted &&
                    null != authorizedApp && authorizedApp.mPackageName.equals(intent.getStringExtra("com.lorvivel.android.EXTRA_PACKAGE"))) {
                // Reached only when the app record is already saved and the broadcast's package
                // extra matches the authorized app's package name; any other event-definition
                // broadcast is ignored.
                completeAuthentication();
            } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED")) {
                // The screen on top is cast to BaseLoginFragment; when the container is empty, the
                // failure intent is dropped.
                BaseLoginFragment fragment = (BaseLoginFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
                if (fragment != null) {
                    // allow any fragment to parse the error if needed
                    fragment.handleIntent(intent);
                }
            }
        }
    };

    private boolean hasPermissionsFragment() {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return false;
        }
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof PhoneLoginFragment) {
                PhoneLoginFragment fragment = (PhoneLoginFragment) fragments.get(i);
                return false;
            }
        }
        return false;
    }


    /**
     * Scans every fragment in the manager, not only the one on top, and returns the first
     * non-empty number from a PhoneLoginFragment. It returns null when there are no fragments or
     * none of them has a number, so showConfirmPhone falls back to the launch extra.
     */
    private String findPhoneNumber() {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return null;
        }
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof PhoneLoginFragment) {
                PhoneLoginFragment fragment = (PhoneLoginFragment) fragments.get(i);
                String phoneNumber = fragment.getPhoneNumber();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    return phoneNumber;
                }
            }
        }
        return null;
    }

    /**
     * Starting at Init makes the first clearState call read and check the launch extras.
     */
    public AppAuthenticationActivity() {
        fragmentManager = getSupportFragmentManager();
        mode = BaseLoginFragment.Mode.Init;
    }

    /**
     * With an intent present, the receiver is registered before clearState launches the first
     * screen. Without an intent, the activity logs and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_login_activity);
        if (null != getIntent()) {
            if (!NetworkUtils.isCompanionApp(this)) {
                Activity activity = this;
                DisplayMetrics displayMetrics = (activity).getResources().getDisplayMetrics();
                // Outside the companion app the window becomes a bottom-anchored sheet at 85% of
                // the screen height and full width; for example, a 2000 px tall screen gives a
                // 1700 px window.
                int height = (int) (displayMetrics.heightPixels * 0.85);
                activity.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                activity.getWindow().setLayout(displayMetrics.widthPixels, height);
            }
            IntentFilter intentFilter = new IntentFilter(new IntentFilter("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
            intentFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED");
            intentFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
            intentFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
            intentFilter.addAction("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it does not
            // take broadcasts from other apps; older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, intentFilter);
            }
            clearState();
        } else {
            Logger.log(getApplicationContext(), Logger.Level.ERROR,
                    Logger.Category.AUTHENTICATION, Logger.Type.EXCEPTION, "AppAuthenticationActivity",
                    "onCreate()", "Malformed Intent");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here ends delivery of the five actions to this activity once it is
        // destroyed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
        if (fragment != null && fragment instanceof BaseLoginFragment) {
            ((BaseLoginFragment) fragment).isPhoneFlow();
        }
        // check fragment stack for back
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (fragmentManager.getBackStackEntryCount() == 1) {
                SharedInstance.getInstance();
                finishWithFailure(5);
            } else if (fragmentManager.getBackStackEntryCount() == 2 && mode == BaseLoginFragment.Mode.SDKChangePhone) {
                fragmentManager.popBackStackImmediate();
                Bundle bundle = new Bundle();
                bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
                launchFragment(new PhoneLoginFragment(), BaseLoginFragment.Mode.LoginPhone, bundle);
            } else {
                // Steps the mode back one stage to match the screen being popped. ConfirmPhone and
                // SDKChangePhone go back to LoginPhone, and LoginPhone and CreateAccount go back
                // to SDKPermissionsScreen. Other modes keep their value while the pop still
                // happens.
                switch (mode){
                    case ConfirmPhone:
                        hasPermissionsFragment();
                        switchMode(Mode.LoginPhone);
                        break;
                    case SDKChangePhone:
                        switchMode(Mode.LoginPhone);
                        break;
                    case LoginPhone:
                        switchMode(Mode.SDKPermissionsScreen);
                        break;
                    case CreateAccount:
                        switchMode(Mode.SDKPermissionsScreen);
                        break;
                }
                fragmentManager.popBackStackImmediate();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * For a third-party app, disabled sensors are reported first. AuthenticateData is built from
     * the value UserSession stores under the app id, the user's lorvivel id and each permission as
     * a JSON string. Both authorizedApp and permissions must be non-null.
     */
    final void completeAuthentication() {
        if (isThirdPartyApp()) {
            SensorsManager.getInstance().notifyDisabledSensors(getApplicationContext());
        }
        SharedInstance.getInstance();
        SharedInstance.getInstance();
        ArrayList<String> permissionsJson = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            permissionsJson.add(permissions.get(i).toJson().toString());
        }
        AuthenticateData authenticateData = new AuthenticateData(UserSession.getInstance(AppAuthenticationActivity.this)
                .getStoredValue(authorizedApp.mAppId), UserSession.getInstance(AppAuthenticationActivity.this).getLorvivelId(),
                permissionsJson);
        // The internal success broadcast is limited to the authorized app's package.
        Intent broadcastInternal = new Intent("com.lorvivel.android.SDK_PHONE_BASED_AUTHENTICATE_SUCCESSFUL");
        broadcastInternal.setPackage(authorizedApp.mPackageName);
        broadcastInternal.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", authenticateData);
        AppAuthenticationActivity.this.sendBroadcast(broadcastInternal);

        // This intent is only returned through setResult with RESULT_OK; the login time is
        // recorded before the activity finishes.
        Intent intent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        intent.putExtra("com.lorvivel.android.EXTRA_TOKEN", authenticateData.getAccessToken());
        intent.putExtra("com.lorvivel.android.EXTRA_USER_LORVIVEL_ID", authenticateData.getLorvivelUserId());
        intent.setComponent(new ComponentName(AppAuthenticationActivity.this, LorvivelReceiver.class));
        UserSession.getInstance(AppAuthenticationActivity.this).setLoginTime(System.currentTimeMillis());
        AppAuthenticationActivity.this.setResult(Activity.RESULT_OK, intent);
        AppAuthenticationActivity.this.finish();
    }

    /**
     * Finishes the activity, relaying the given status to the caller.
     *
     * @param result the status to relay to the caller.
     */
    @Override
    public final void setStatus(int result) {
        SharedInstance.getInstance();
        finishWithFailure(result);
    }

    /**
     * The status code goes out twice. It is the data extra of a failure broadcast that sets no
     * package, and it becomes the activity's result code. For example, pressing back on the first
     * screen gives the caller result code 5.
     */
    private void finishWithFailure(int i) {
        SharedInstance.getInstance();
        Intent broadcastInternal = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
        broadcastInternal.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", i);
        AppAuthenticationActivity.this.sendBroadcast(broadcastInternal);

        setResult(i);
        finish();
    }

    @Override
    public final boolean switchMode(BaseLoginFragment.Mode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            return true;
        }
        return false;
    }

    @Override
    public final BaseLoginFragment.Mode getMode() {
        return mode;
    }

    @Override
    public final void setPermissions(final ArrayList<Permission> permissions) {
        final Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            final AppAuthenticationActivity activity = this;
            AppRegistrationBody body = new AppRegistrationBody(bundle.getString("com.lorvivel.android.EXTRA_APP_ID"),
                    bundle.getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                    bundle.getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"),
                    "android",
                    Permission.getPermissionArrayForAuthentication(permissions),
                    bundle.getString("com.lorvivel.android.EXTRA_EXTERNAL_ID",
                            null));
            OAuthAuthorizeRequest authorize = new OAuthAuthorizeRequest(new RequestParams(activity,
                    LorvivelEndpoints.getAuthUrl(getApplicationContext()),
                    1, new RequestCallback() {
                @Override
                public void onResultSuccess(BaseResponseData response, Object object) {
                    Logger.log(getApplicationContext(), Logger.Level.INFO,
                            Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "AppAuthenticationActivity",
                            "onPermissionsApprovedByUser()", "SUCCESS");
                    if (response instanceof ApiResponse) {
                        ApiResponse apiResponseEntity = (ApiResponse) response;
                        if (null != apiResponseEntity.data) {
                            if (!activity.isThirdPartyApp()) {
                                UserSession.getInstance(activity.getApplicationContext()).setAccessToken(apiResponseEntity.data.sdkToken);
                            }
                            UserSession.getInstance(activity.getApplicationContext()).setUserAccessToken(apiResponseEntity.data.userToken);
                            // Both the activity's list and the app record take the approved list
                            // before saving, so a later completeAuthentication serializes this
                            // same list.
                            activity.permissions = permissions;
                            activity.authorizedApp.mPermissions = permissions;
                            AuthorizedAppsTableHandler.getInstance();
                            AuthorizedAppsTableHandler.save(activity, activity.authorizedApp);
                            activity.authorizationPersisted = true;

                            Intent serviceIntent = new Intent(activity, CommandService.class);
                            serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
                            activity.startService(serviceIntent);

                            boolean isWeave = NetworkUtils.isCompanionAppInstalled(activity) && UserSession.getInstance(activity).isWeaveLoggedIn();
                            if (isWeave) {
                                Intent broadcastIntent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP");
                                broadcastIntent.putExtra("com.lorvivel.android.AUTHORIZED_APP", activity.authorizedApp.mPackageName);
                                broadcastIntent.putExtra("com.lorvivel.android.EXTRA_TOKEN", apiResponseEntity.data.userToken);
                                broadcastIntent.putExtra("com.lorvivel.android.EXTRA_SDK_TOKEN", apiResponseEntity.data.sdkToken);
                                broadcastIntent.putExtra("com.lorvivel.android.EXTRA_APP_ID", activity.authorizedApp.mAppId);
                                broadcastIntent.setPackage(activity.authorizedApp.mPackageName);
                                broadcastIntent.setComponent(new ComponentName(activity, LorvivelReceiver.class));
                                activity.sendBroadcast(broadcastIntent);
                                // if we were in third app mode, and app in now registered, close this Activity
                                if (activity.isThirdPartyApp()) {
                                    activity.completeAuthentication();
                                }
                                return;
                            }

                            // As in the completion path, sending commands waits for the location
                            // result only when openPermissionDialog returns true.
                            if (!StateAlertManager.getInstance().openPermissionDialog(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                                activity.notifyAppAuthorized();
                            }
                        }
                    }
                }

                @Override
                public void onResultError(String errorMessage, Object payload) {
                    Logger.log(getApplicationContext(), Logger.Level.ERROR,
                            Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "AppAuthenticationActivity",
                            "onPermissionsApprovedByUser()", "FAILED: " + errorMessage);
                    // The user token is always cleared. The access token is cleared only for
                    // self-authorization, mirroring the success path, which sets it only in that
                    // case.
                    UserSession.getInstance(activity.getApplicationContext()).setUserAccessToken(null);
                    if (!activity.isThirdPartyApp()) {
                        UserSession.getInstance(activity.getApplicationContext()).setAccessToken(null);
                    }
                    BaseLoginFragment permissionsFragment = (BaseLoginFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
                    // An "access_token_missing" error while the permissions screen is on top shows
                    // the same list again and keeps the activity open. Any other error logs out
                    // and ends the activity with status 2.
                    if (errorMessage.equalsIgnoreCase("access_token_missing") && permissionsFragment instanceof PermissionsFragment) {
                        PermissionsFragment permFragment = (PermissionsFragment) permissionsFragment;
                        permFragment.showPermissions(permissions);
                        return;
                    }
                    LorvivelController.getInstance();
                    LorvivelController.logout2(activity);
                    activity.setStatus(2);
                }
            }), body);
            authorize.enqueue();
        } else {
            Logger.getInstance(this).log(Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                    Logger.Type.DEFAULT, "AppAuthenticationActivity",
                    "onPermissionsApprovedByUser()", "Intent.getExtras return null - no Bundle is associated with this Activity" +
                            " - cannot complete authentication process.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Location is requested, and its notification removed, only for a granted fine-location
        // entry with request code 1789. notifyAppAuthorized then runs whatever the outcome; for
        // example, a single denied entry skips the loop body, and commands are still sent.
        for (int i = 0, len = permissions.length; i < len; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED
                    && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                    && requestCode == 1789) {
                LocationHelper.getInstance();
                BasePriority.PriorityLevel level = BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY;
                LocationHelper.requestLocation(this);
                StateAlertManager.getInstance().removeNotification(this, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        notifyAppAuthorized();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void setAuthorizedApp(AuthorizedAppData authorizedApp) {
        // The argument must be non-null, because the next line reads its permission list. That
        // list then replaces the current one, and a later successful setPermissions can override
        // it.
        this.authorizedApp = authorizedApp;
        permissions = authorizedApp.mPermissions;
    }

    @Override
    public final AuthorizedAppData getAuthorizedApp() {
        return authorizedApp;
    }

    /**
     * @return will return true if the session is for a 3rd party app being configured, false if it is for
     * app commanding itself
     */
    public final boolean isThirdPartyApp() {
        // Compares the app's package name with this package. An authorized app carrying this app's
        // own package gives false, and so does a null authorizedApp, so both count as
        // self-authorization.
        return null != authorizedApp && !authorizedApp.mPackageName.equals(getPackageName());
    }

    @Override
    public final void clearState() {
        Bundle bundle = null;
        switch ((mode)) {

            case Init:
                Bundle extras = getIntent().getExtras();
                String appId;
                String appKey;
                String secret;
                String lorvivelPhone;
                String externalId;
                if (null == extras) {
                    finishWithFailure(28);
                    return;
                }

                appId = extras.getString("com.lorvivel.android.EXTRA_APP_ID");
                appKey = extras.getString("com.lorvivel.android.EXTRA_APP_HASH_KEY");
                secret = extras.getString("com.lorvivel.android.EXTRA_APP_SECRET");
                lorvivelPhone = extras.getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");
                externalId = extras.getString("com.lorvivel.android.EXTRA_EXTERNAL_ID", null);
                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(secret) && !TextUtils.isEmpty(lorvivelPhone)) {
                    bundle = new Bundle();
                    bundle.putString("com.lorvivel.android.EXTRA_APP_ID", appId);
                    bundle.putString("com.lorvivel.android.EXTRA_APP_HASH_KEY", appKey);
                    bundle.putString("com.lorvivel.android.EXTRA_APP_SECRET", secret);
                    bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", lorvivelPhone);
                    if (!TextUtils.isEmpty(externalId)) {
                        bundle.putString("com.lorvivel.android.EXTRA_EXTERNAL_ID", externalId);
                    }
                    launchFragment(new PermissionsFragment(), Mode.SDKPermissionsScreen, bundle);
                    return;

                } else {
                    Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                            Logger.Type.EXCEPTION, "AppAuthenticationActivity", "onCreate()",
                            "Malformed Intent");
                    finishWithFailure(28);
                }
                break;
            case SDKPermissionsScreen:
                // Only the Init branch assigns bundle, so here it is still null and
                // PhoneLoginFragment receives no arguments.
                launchFragment(new PhoneLoginFragment(), Mode.LoginPhone, bundle);
                break;
            case ConfirmPhone:
                break;
            case LoginPhone:
                break;
            case CreateAccount:
                // CreateAccount goes straight to verification with no token, so the bundle carries
                // only the phone number.
                stopLoading();
                showConfirmPhone(null);
                break;
            case SDKChangePhone:
                break;
        }
    }

    /**
     * Sets the fragment's session back-reference and attaches arguments only when a bundle is
     * given. The fragment is added rather than replaced, so earlier screens stay added beneath it;
     * findPhoneNumber depends on this to reach a PhoneLoginFragment later. commitAllowingStateLoss
     * lets callbacks commit even after the activity state has been saved. The mode is switched
     * last.
     */
    private void launchFragment(BaseLoginFragment fragment, Mode mode, Bundle bundle) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment.session = this;
        if (null != bundle) {
            fragment.setArguments(bundle);
        }
        transaction.setCustomAnimations(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_fade_out);
        transaction.add(R.id.login_activity_fragments_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        switchMode(mode);
    }


    /**
     * Sends commands for the app id only when the app is authorizing itself; for a third-party app
     * it returns without doing anything.
     */
    final void notifyAppAuthorized() {
        if (isThirdPartyApp()) {
            return;
        }
        LorvivelController.getInstance();
        LorvivelController.sendCommands(getApplicationContext(), authorizedApp.mAppId);
    }

    /**
     * Casts the screen on top of the container to BaseLoginFragment, so the container must hold
     * one when this runs.
     */
    protected final void stopLoading() {
        ((BaseLoginFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container)).setBusy(false);
    }

    /**
     * Uses a number typed into a PhoneLoginFragment when there is one, and otherwise the launch
     * extra. The token is added only when non-empty, so a null token from CreateAccount leaves
     * that key out. The verification screen is then pushed in ConfirmPhone mode.
     */
    protected final void showConfirmPhone(String token) {
        Bundle bundle = new Bundle();
        String phoneNumber = findPhoneNumber();
        bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", !TextUtils.isEmpty(phoneNumber) ? phoneNumber : getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));

        if (!TextUtils.isEmpty(token)) {
            bundle.putString("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", token);
        }
        launchFragment(new PhoneVerificationFragment(), Mode.ConfirmPhone, bundle);
    }
}
