/*
 * Exposes the standalone SDK's public calls as a subclass of the base API client. Each call
 * becomes a local table lookup, a command object, a picker screen or an activity launch. The
 * constructor runs init, which records whether the manifest requests fine location and, when the
 * companion package is absent, sets up analytics and the manager locally. Most public methods
 * first check AppStateHelper.isUserLoggedIn, then record an analytics event named through
 * getMethodName. Asynchronous results reach the caller through one-shot broadcast receivers,
 * binder stubs reposted to the main looper, or command result listeners.
 */
package com.lorvivel.standalonesdk.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.android.authentication.AuthenticateManager;
import com.lorvivel.android.authentication.BaseAuthenticateCallBack;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.CapabilitiesTableHandler;
import com.lorvivel.android.database.DevicesTableHandler;
import com.lorvivel.android.database.EventDefinitionsTableHandler;
import com.lorvivel.android.database.LabelsTableHandler;
import com.lorvivel.android.database.NodesTableHandler;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.AnalyticsTracker;
import com.lorvivel.android.utils.AppStateHelper;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.PickersHelper;
import com.lorvivel.android.utils.PlacesHelper;
import com.lorvivel.android.utils.PushRegistrationHelper;
import com.lorvivel.dashboard.activity.AppAuthenticationActivity;
import com.lorvivel.dashboard.activity.AppAuthenticationLightActivity;
import com.lorvivel.dashboard.activity.EventSimulationActivity;
import com.lorvivel.networkproxy.data.response.StatusResponse;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.DevicesRequestCallback;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.place.AddPlaceCallback;
import com.lorvivel.resources.place.PlaceNode;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.resources.user.UserPhoneCallbacks;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.AuthenticationRequest;
import com.lorvivel.sdk.object.BaseAuthenticationRequest;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.util.Utils;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.command.AddCapabilitiesPickerData;
import com.lorvivel.command.AddDevicePickerData;
import com.lorvivel.command.AddSpecificDevicePickerData;
import com.lorvivel.command.AnonymousAuthRequestData;
import com.lorvivel.command.AnonymousAuthenticationCommand;
import com.lorvivel.command.ApiConfig;
import com.lorvivel.core.LorvivelConfig;
import com.lorvivel.command.CommandDataReceivedListener;
import com.lorvivel.command.CommandResultListener;
import com.lorvivel.command.DailySummaryCommand;
import com.lorvivel.command.GetAppPermissionsCommand;
import com.lorvivel.command.GetKnownDevicesCommand;
import com.lorvivel.command.GetSubscriptionsCommand;
import com.lorvivel.command.MissingLabelPickerData;
import com.lorvivel.command.LorvivelManager;
import com.lorvivel.command.PermissionStatusCommand;
import com.lorvivel.command.ResultListener;
import com.lorvivel.command.RevokePermissionsCommand;
import com.lorvivel.command.SdkConfig;
import com.lorvivel.command.SendFeedbackCommand;
import com.lorvivel.command.SettingsStore;
import com.lorvivel.command.SimulateEventCommand;
import com.lorvivel.command.SituationRequestData;
import com.lorvivel.command.SleepProfileCommand;
import com.lorvivel.command.SubscriptionCommand;
import com.lorvivel.command.UserDetailsCommand;
import com.lorvivel.command.UserPhoneCommand;
import com.lorvivel.command.UserSituationCommand;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvivelApiClient extends com.lorvivel.sdk.service.LorvivelApiClient {
    /**
     * Category and action labels that every analytics event recorded by this class pairs with the
     * calling method's name.
     */
    private static final String SDK_API_CALLS = "Sdk Internal Api Calls";
    private static final String API_CALLS = "Api Calls";
    /**
     * Auth manager singleton fetched in init. It holds the anonymous authentication state and its
     * listener, and forgetMe resets it when the user confirms.
     */
    private AuthenticateManager mAuthManager;

    /**
     * The base constructor runs first, so getContext() is already usable inside init.
     */
    public LorvivelApiClient(Builder builder) {
        super(builder);
        init();
    }

    /**
     * The manifest permission result is cached in SettingsStore before anything else. Analytics
     * and the manager are initialised here only when the package from SDKUtils.getLorvivelPackage
     * is not installed; with it installed, this client initialises neither. The auth manager is
     * fetched in both cases.
     */
    private void init() {
        boolean hasPermissions = checkLocationPermission();
        SettingsStore.getInstance(getContext()).setHasLocationPermission(hasPermissions);

        if (!Utils.isPackageInstalled(SDKUtils.getLorvivelPackage(),
                getContext())) {
            AnalyticsTracker.getInstance().init(this.getContext());
            LorvivelConfig config = new LorvivelConfig();
            config.appName = LorvivelManager.getInstance().getAppName(getContext());
            LorvivelManager.getInstance().initialize(getContext(), config);
        }

        mAuthManager = AuthenticateManager.getInstance();
    }

    /**
     * The analytics event is recorded after the base disconnect has run; getMethodName resolves to
     * "disconnect" here.
     */
    @Override
    public void disconnect() {
        super.disconnect();

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());
    }


    /**
     * True when the companion app reports a logged-in user, or when an anonymous access token is
     * stored. The right-hand clause negates the companion check again, which is always true once
     * the left side has failed. The expression therefore reduces to companion-logged-in OR
     * non-empty anonymous token. Example: companion absent and token "abc" stored gives true;
     * companion absent and token empty gives false.
     */
    public boolean isLoggedIn() {

        return SDKUtils.isLorvivelInstalledAndLoggedIn(getContext(),
                this) ||
                (!TextUtils.isEmpty
                        (SettingsStore.getInstance(getContext()).getAnonymousAccessToken())
                        &&
                        !SDKUtils.isLorvivelInstalledAndLoggedIn(
                                getContext(), this));
    }

    /**
     * Runs the regular authentication flow with no request, so the two-argument form builds a
     * default AuthenticationRequest that carries only this client's app id and secret.
     */
    public boolean authenticate(AuthenticateCallback authenticateCallback) {
        return authenticate(null, authenticateCallback);
    }

    /**
     * Shared precondition check for both authentication overloads; true means the caller may go
     * on. The checks run in this order: a missing appUid fails first, then an existing login fails
     * after pushing Authenticated to the auth manager, then a null callback fails. In every false
     * case the callback is never invoked, so callers must read the boolean to know whether a
     * result will arrive.
     */
    private boolean validateAuthentication(BaseAuthenticateCallBack authenticateCallback){
        if (TextUtils.isEmpty(getAppUid())) {
            Log.e(getClass().getSimpleName(),
                    "Lorvivel sdk - authenticationRequest is nullable "
                            + "or you haven't set an appUid (LorvivelApiClient"
                            + ".setAppUid(String appUid).\nCouldn't create "
                            + "authenticate request");

            return false;
        }

        // already logged in: report the authenticated state and skip authentication
        if (isLoggedIn()) {
            Log.w(getClass().getSimpleName(),
                    "Lorvivel sdk - don't need to authenticate, " +
                            "user is already logged in");
            mAuthManager.onStateChanged(AuthenticationState.Authenticated);
            return false;
        }

        if (authenticateCallback == null) {
            Log.e(getClass().getSimpleName(),
                    "Lorvivel sdk - AuthenticateCallback is null");
            return false;
        }

        return true;
    }

    /**
     * Anonymous sign-in with no UI. It builds an AnonymousAuthRequestData from the default time
     * zone id, the app id and secret, the instance id token, the device's
     * Settings.Secure.ANDROID_ID (used for two parameters) and the local device node, then runs an
     * AnonymousAuthenticationCommand. It returns true once the command is started; the outcome
     * arrives later through the callback.
     */
    public boolean authenticate(AnonymousAuthenticationRequest authenticationRequest, final AnonymousAuthenticateCallBack callback) {
        if(!validateAuthentication(callback)) return false;

        final String instanceIdToken = authenticationRequest.getInstanceIdToken();
        // An empty instance id token stops here with failure code 15, before any request data is
        // built.
        if (TextUtils.isEmpty(instanceIdToken)) {
            callback.onFailure(15);
            return false;
        }

        final String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        final String appId = getAppUid();
        String appSecret = getAppSecret();
        String timeZone = TimeZone.getDefault().getID();

        // Node describing this device, sent along with the request.
        Node2 sourceDevice = DeviceUtils.getDeviceNode(getContext());
        AnonymousAuthRequestData anonymousRequest = new AnonymousAuthRequestData(timeZone, appId, appSecret, instanceIdToken, androidId, androidId, sourceDevice);

        // The listener drives everything after the request. On success it stores the returned
        // access token, enables receivers and reports success, and only then gives the pwd token
        // to the auth manager to start push authentication. On error it reports failure code 16
        // and logs the message.
        CommandDataReceivedListener commandDataReceivedListener = new CommandDataReceivedListener(getContext(), SdkConfig.ANONYMOUS_AUTHENTICATION, 1, new CommandResultListener() {
            @Override
            public void onResultSuccess(BaseResponseData data, Object source) {
                Logger.log(getContext(), Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "LorvivelApiClient", "authenticate():anonymous", "SUCCESS");
                StatusResponse anonymousResponse = (StatusResponse) data;
                String pwdToken = anonymousResponse.getPwdToken();
                String accessToken = anonymousResponse.getAccessToken();
                // Stored before the callback runs, so isLoggedIn already returns true inside the
                // app's onSuccess.
                SettingsStore.getInstance(LorvivelApiClient.this.getContext()).setAnonymousAccessToken(accessToken);
                AnonymousAuthenticateData anonymousData = new AnonymousAuthenticateData(accessToken);
                LorvivelManager.setReceiversEnabled(mContext, true);
                callback.onSuccess(anonymousData);
                mAuthManager.setAppId(appId);
                mAuthManager.startPushAuthentication2(getContext(), pwdToken);
            }

            @Override
            public void onResultError(String errorMsg, Object source) {
                callback.onFailure(16);
                Logger.log(getContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "LorvivelApiClient", "authenticate():anonymous", "FAILED: " + errorMsg);
            }
        });
        AnonymousAuthenticationCommand incCommand = new AnonymousAuthenticationCommand(commandDataReceivedListener, anonymousRequest);
        incCommand.execute();
        return true;

    }

    /**
     * Forwards the listener to the auth manager. State pushes from this class, such as
     * Authenticated from validateAuthentication, reach the listener through the manager.
     */
    public void registerAuthStateListener(AnonymousAuthenticationStateListener listener){
        mAuthManager.setStateListener(listener);
    }

    public void unregisterAuthStateListener(){
        mAuthManager.clearStateListener();
    }

    /**
     * Reads the state held by the auth manager, for example Authenticated after
     * validateAuthentication found an existing login.
     */
    public AuthenticationState getAnonymousAuthenticationState(){
        return mAuthManager.getAuthState();
    }


    /**
     * Regular authentication through an activity. After validation, the request (a new default one
     * when null) gets this client's app id and secret. A one-shot receiver is then registered for
     * the success and failed actions. The chosen authentication activity starts with the app's
     * hash key, id, secret and phone as extras. It returns true once the activity has started; the
     * result comes later through the receiver.
     */
    public boolean authenticate(AuthenticationRequest authenticationRequest,
                                final AuthenticateCallback callback) {
        if(!validateAuthentication(callback)) return false;

        if (authenticationRequest == null) {
            authenticationRequest = new AuthenticationRequest();
        }
        authenticationRequest.setAppId(getAppUid());
        authenticationRequest.setAppSecret(getAppSecret());

        // Handles exactly one result. Any action other than the success action counts as failure;
        // the error code is read from the same data extra and defaults to 1 when absent. The
        // receiver unregisters itself after the first broadcast, so each attempt needs its own
        // call to authenticate.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL".equals
                        (intent.getAction())) {
                    Log.i(getClass().getSimpleName(),
                            "Lorvivel authentication completed successfully");
                    // Receivers are enabled before onSuccess, so they are already on when the
                    // app's callback runs.
                    LorvivelManager.setReceiversEnabled(mContext, true);

                    callback.onSuccess((AuthenticateData) intent.getParcelableExtra
                            ("com.lorvivel.android.SDK_AUTHENTICATE_DATA"));
                } else {
                    Log.i(getClass().getSimpleName(),
                            "Lorvivel authentication failed to complete");
                    callback.onFailure(intent.getIntExtra
                            ("com.lorvivel.android.SDK_AUTHENTICATE_DATA", 1));
                }

                // Uses the context passed to onReceive, which is the one the receiver was
                // registered on, so this call removes the registration made below.
                context.unregisterReceiver(this);
            }
        };

        // The receiver is registered before the activity starts, so a result broadcast sent soon
        // after launch still finds it.
        IntentFilter filter = new IntentFilter
                ("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        filter.addAction("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");

        // this app's own screens send the result; only the companion app's screen sends it from another app
        boolean shownByCompanion = authenticationRequest.getType() != null && authenticationRequest.getType() !=
                BaseAuthenticationRequest.AuthenticationType.LightAuthenticationUi
                && Utils.isPackageInstalled("com.lorvivel.weave", mContext);
        // On API 33 and above, the receiver is registered as not exported for flows whose result
        // comes from this app's own screens. When the companion app shows the screen, it is
        // registered without the flag so the other app's broadcast can reach it.
        if (Build.VERSION.SDK_INT >= 33 && !shownByCompanion) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }

        Intent intent;
        // Screen choice: a null type or LightAuthenticationUi opens the light activity inside this
        // app. Any other type opens AppAuthenticationActivity inside the companion package when
        // that app is installed. Otherwise it opens this app's own copy marked FROM_SDK, which
        // also records the two welcome-flow analytics events.
        if (authenticationRequest.getType() == null ||
                authenticationRequest.getType() ==
                        BaseAuthenticationRequest.AuthenticationType
                                .LightAuthenticationUi) {

            intent = new Intent(getContext(), AppAuthenticationLightActivity.class);

        } else {

            if (Utils.isPackageInstalled("com.lorvivel.weave", mContext)) {

                intent = new Intent();
                // Explicit component naming the companion package, so Android resolves the
                // activity class in that app rather than in this one.
                intent.setComponent(new ComponentName(
                        SDKUtils.getLorvivelPackage(),
                        AppAuthenticationActivity.class.getName()));

            } else {

                // Context null check for the local fallback screen: it reports failure code 1
                // through the callback and returns false without starting anything.
                if (getContext() == null) {
                    Log.w(getClass().getSimpleName(),
                            "Can't authenticate with Lorvivel, context is null");
                    callback.onFailure(1);
                    return false;
                } else {
                    intent = new Intent(getContext(),
                            AppAuthenticationActivity.class);

                    intent.putExtra("com.lorvivel.android.FROM_SDK", true);
                    AnalyticsTracker.getInstance().trackEvent(this.mContext, API_CALLS, SDK_API_CALLS, getMethodName());
                    AnalyticsTracker.getInstance().trackEvent(mContext, "Welcome Flow", "SDK pre account flow",
                            "User Initialized a Connection With Sdk");
                }
            }
        }

        // App hash key.
        String hashKey = Utils.getHashKeyForApp(mContext, mContext
                .getPackageName(), SdkConfig.HASH_KEY_PARAM);

        // The hash key, app id, secret and phone number travel as extras to whichever activity was
        // chosen; the phone extra is put even when the request has no phone.
        intent.putExtra("com.lorvivel.android.EXTRA_APP_HASH_KEY", hashKey);

        intent.putExtra("com.lorvivel.android.EXTRA_APP_ID", authenticationRequest.getAppId());
        intent.putExtra("com.lorvivel.android.EXTRA_APP_SECRET", authenticationRequest.getAppSecret());

        String phoneNumber = authenticationRequest.getPhone();
        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phoneNumber);

        // Android requires NEW_TASK to start an activity from a context that is not an Activity,
        // and mContext may be an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        return true;
    }

    /**
     * Deprecated form that delegates to a new PushRegistrationHelper on each call; it needs an
     * Activity and a sender id.
     */
    @Deprecated
    public void registerPushServerApiKey(Activity activity, final String senderID) {
        new PushRegistrationHelper().registerPushServerApiKey(activity, senderID);
    }

    @Deprecated
    public void registerFirebaseToken(Activity activity, final String senderID) {
        new PushRegistrationHelper().registerFirebaseToken(activity, senderID);
    }

    /**
     * Token-based registration that needs no Activity; it hands the application context and the
     * token to a new PushRegistrationHelper.
     */
    public void registerFirebaseToken(String token) {
        new PushRegistrationHelper().registerFirebaseToken(mContext.getApplicationContext(), token);
    }

    /**
     * Disconnects this app from the user's account. Without askForAuthentication it revokes
     * permissions at once; with it, a confirmation dialog is shown on the given activity. The
     * callback receives a Message whose arg1 is 1 after revocation and 0 when the dialog is
     * declined or dismissed. It returns without any callback when the user is not logged in, or
     * when a dialog is needed but activity is null.
     */
    public void forgetMe(final Activity activity, boolean askForAuthentication, final Handler.Callback callback) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        if (askForAuthentication && activity == null) {
            Log.e(getClass().getSimpleName(), "Activity can't be null");
            return;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS,
                getMethodName());

        if (!askForAuthentication) {
            revokePermissions(callback);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(mContext.getString(R.string.lorvivel_sdk_forget_me_title));
        builder.setMessage(mContext.getString(R.string.lorvivel_sdk_forget_me_text));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface
                .OnClickListener() {
            // Confirm path: revocation starts asynchronously, while the background service is
            // stopped and the auth state reset right away, before the revoke result and logout
            // arrive. Only this path stops the service and resets the state; the path without a
            // dialog only revokes.
            public void onClick(DialogInterface dialog, int id) {

                // tap on App Disconnect Button
                AnalyticsTracker.getInstance().trackEvent(mContext, "Disconnect App", "Permissions Screen",
                        "Tap on Disconnect App from Lorvivel");

                revokePermissions(callback);
                Intent serviceIntent = new Intent(mContext, LorvivelService.class);
                mContext.stopService(serviceIntent);

                if (mAuthManager != null) {
                    mAuthManager.resetState();
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // dialog.cancel() fires the OnCancelListener below, so declining reports arg1 = 0
                // the same way as dismissing the cancellable dialog.
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (callback != null) {
                    Message message = new Message();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sends a RevokePermissionsCommand for this app id. Whatever boolean comes back, the user is
     * logged out through logout2 and the callback receives arg1 = 1; the result boolean is not
     * passed on to the Message.
     */
    private void revokePermissions(final Handler.Callback callback) {
        ResultListener resultCallback = new ResultListener() {
            @Override
            public void onResult(boolean result) {
                LorvivelManager.getInstance().logout2(getContext());

                if (callback != null) {
                    Message message = new Message();
                    message.arg1 = 1;
                    callback.handleMessage(message);
                }
            }
        };
        RevokePermissionsCommand command = new RevokePermissionsCommand(getContext());
        command.execute(getAppUid(), resultCallback);
    }

    /**
     * Fetches this app's subscriptions through a GetSubscriptionsCommand. The callbacks are
     * wrapped in a binder stub that reposts results to the main looper. Any exception while
     * starting the command is reported as failure code 4 on the main looper, but only when
     * callbacks is non-null.
     */
    public void getSubscriptions(final GetSubscriptionsCallbacks callbacks) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        try {
            AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());

            GetSubscriptionsCommand command = new GetSubscriptionsCommand(getContext());
            // The stub is built before execute runs, so results arriving on another thread already
            // have a path to the main looper.
            command.execute(createGetSubscriptionsCallbackStub(callbacks), getAppUid());
        } catch (Exception exception) {
            exception.printStackTrace();

            if (callbacks != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(new Bundle(), 4);
                    }
                });
            }
        }
    }

    /**
     * Deprecated; validate is ignored and the call behaves exactly like the three-argument form.
     */
    @Deprecated
    public void subscribeToEvent(String eventName, String requestID, boolean validate, SubscriptionRequestCallbacks requestCallbacks) {
        subscribeToEvent(eventName, requestID, requestCallbacks);
    }

    /**
     * Subscribes with no params; subscribeAux handles validation and builds the request with
     * subscribe = true.
     */
    public void subscribeToEvent(String eventName, String requestID, SubscriptionRequestCallbacks requestCallbacks) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        subscribeAux(eventName, requestID, requestCallbacks, null, true);
    }

    /**
     * Same as the three-argument form, except that params goes unchanged into the
     * SubscriptionRequest.
     */
    public void subscribeToEvent(String eventName, String requestID, String params, SubscriptionRequestCallbacks requestCallbacks) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        subscribeAux(eventName, requestID, requestCallbacks, params, true);
    }

    /**
     * validate is ignored; the call behaves like the three-argument removeSubscription.
     */
    public void removeSubscription(String eventName, String requestID, boolean validate, SubscriptionRequestCallbacks requestCallbacks) {
        removeSubscription(eventName, requestID, requestCallbacks);
    }

    /**
     * Unsubscribes through subscribeAux with subscribe = false, which switches the request to the
     * unregister action.
     */
    public void removeSubscription(String eventName, String requestID, SubscriptionRequestCallbacks requestCallbacks) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        subscribeAux(eventName, requestID, requestCallbacks, null, false);
    }

    /**
     * True only when the name is non-empty and the local event definitions table has a definition
     * for it. subscribeAux uses this as its check when event validation is switched on.
     */
    public boolean shouldSubscribeToEvent(final String eventName) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }
        if (TextUtils.isEmpty(eventName)) {
            return false;
        } else {
            EventDefinition eventDefinition = EventDefinitionsTableHandler.getInstance().getEventDefinition(mContext, eventName);
            return eventDefinition != null;
        }
    }

    /**
     * No login check here; the command runs at once with the app id and the caller's callbacks.
     * The analytics label is the fixed string "getAppPermissions", not a value from getMethodName.
     */
    public void getAppPermissions(final GetPermissionsRequestCallbacks callbacks) {
        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, "getAppPermissions");

        GetAppPermissionsCommand command = new GetAppPermissionsCommand(getContext());

        command.execute(getAppUid(), callbacks);
    }

    /**
     * Synchronous: the command returns the statuses for the given permissions straight to the
     * caller, also without a login check.
     */
    public ArrayList<Permission> getPermissionStatus(ArrayList<Permission> permissions) {
        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, "getPermissionStatus");
        PermissionStatusCommand command =
                new PermissionStatusCommand(getContext());
        return command.execute(permissions);
    }

    public void enableLogFile(final boolean enable) {
    }

    /**
     * Persists the flag in SettingsStore and records the call.
     */
    @Deprecated
    public void enableAutomaticallySyncLogs(final boolean enable) {

        if (SettingsStore.getInstance(mContext).isAutomaticallySyncLogs() != enable) {
        }

        SettingsStore.getInstance(mContext).setAutomaticallySyncLogs(enable);
        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS,
                getMethodName());
    }

    /**
     * Sets both handling flags to the same value. One call records three analytics events: one
     * inside each delegate, named after that delegate by getMethodName, and one here.
     */
    public void enableLorvivelHandingStateAlertMessages(boolean enable) {
        enableLorvivelHandlePermissions(enable);
        enableLorvivelHandleSensorsState(enable);

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());
    }

    public void enableLorvivelHandlePermissions(boolean enable) {
        SettingsStore.getInstance(mContext).setLorvivelHandlePermissions(enable);

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());
    }

    public void enableLorvivelHandleSensorsState(boolean enable) {
        SettingsStore.getInstance(mContext).setLorvivelHandleSensorsState(enable);

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());
    }

    /**
     * Only persists the pedometer mode flag in SettingsStore and records the call.
     */
    public void enablePedometerWithHighBatteryUsage(boolean enable) {
        SettingsStore.getInstance(mContext).setPedometerWithHighBatteryUsage(enable);

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());
    }

    /**
     * Records the call, then returns the version reported by DeviceUtils.
     */
    public String getSdkVersion() {
        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, "getSdkVersion");
        return DeviceUtils.getSdkVersion();
    }

    /**
     * True when at least one label the event requires is carried by none of the user's "location"
     * nodes. Labels come from getLabels, and the scan stops at the first label with no matching
     * node. Example: labels [home, work] with nodes labelled only home: home is found, work is
     * not, so the result is true. An unknown event, or one with no labels, yields an empty list
     * and false.
     */
    public boolean isMissingDataForEvent(String eventName) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }

        Log.i(getClass().getSimpleName(), "Checking missing labels for " +
                "event " + eventName);

        boolean isMissingData = false;

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, "isMissingDataFromEvent");

        ArrayList<String> eventLabels = getLabels(eventName);

        // Only nodes of type "location" count as places that can satisfy a label.
        ArrayList<Node2> deviceNodes = NodesTableHandler.getInstance(mContext).getNodes(mContext, "location");

        for (int i = 0; i < eventLabels.size(); i++) {
            // The label is assumed missing until a node carrying it is found.
            isMissingData = true;
            for (Node2 deviceNode : deviceNodes) {
                if (deviceNode.hasLabel(eventLabels.get(i))) {
                    isMissingData = false;
                    break;
                }
            }
            if (isMissingData) {
                break;
            }
        }

        return isMissingData;
    }

    /**
     * Starts place pickers for an event's labels. It returns false early only when nothing is
     * missing and the event name contains "home" in any case. Otherwise one picker starts per
     * label, including labels already covered, and the return value says whether anything was
     * missing. Example: an event whose labels are all covered and whose name lacks "home" still
     * starts pickers and returns false.
     */
    public boolean getMissingDataForEvent(String eventName, PickerCallback callback) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, "startMissingDataFlow");


        boolean isMissingData = isMissingDataForEvent(eventName);

        if (!isMissingData && eventName.toLowerCase().contains("home")) {
            return false;
        }

        ArrayList<String> eventLabels = getLabels(eventName);

        // One receiver serves every picker started below. It unregisters after the first result
        // broadcast, so the callback fires once even when several pickers run.
        if (!eventLabels.isEmpty()) {
            setBroadcastForPicker(callback);
        }

        for (int i = 0; i < eventLabels.size(); i++) {
            PickersHelper.getInstance().startPicker(
                    mContext,
                    Consts.PickersSelection.Places.ordinal(),
                    2,
                    Consts.PickersCookie.NewPlace, true,
                    new MissingLabelPickerData(
                            getAppUid(), eventLabels.get(i), eventName));
        }

        return isMissingData;
    }

    /**
     * Collects the "label" value of each entry in the event definition's predefined params. The
     * params are a JSON object whose values are objects; entries without a "label" key are
     * skipped, and a label that cannot be read as a string is logged and skipped. Unknown events
     * and empty params both produce an empty list.
     */
    private ArrayList<String> getLabels(String eventName) {
        ArrayList<String> eventLabels = new ArrayList<>();

        EventDefinition eventDefinition =
                EventDefinitionsTableHandler.getInstance().getEventDefinition(mContext, eventName);

        if (eventDefinition == null) {
            Log.e(getClass().getSimpleName(),
                    "Event " + eventName + " isn't a lorvivel event.");
            return eventLabels;
        }

        JSONObject predefinedParams = eventDefinition.mPredefinedParams;

        // This only logs; with empty params the loop below runs zero times and the empty list is
        // returned.
        if (predefinedParams.length() == 0) {
            Log.i(getClass().getSimpleName(), "Event " + eventName + " has " +
                    "no labels, so nothing is missing");
        }

        Iterator<String> splitKeys = predefinedParams.keys();
        while (splitKeys.hasNext()) {
            JSONObject currentParam =
                    predefinedParams.optJSONObject(splitKeys.next());
            if (currentParam.has("label")) {
                try {
                    eventLabels.add(currentParam.getString("label"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return eventLabels;
    }

    /**
     * Wraps every "location" node carrying the label in a PlaceNode built from its id, radius and
     * name. Returns null when the user is not logged in, and an empty list when no node matches.
     */
    public ArrayList<PlaceNode> getUserPlaceByLabelType(String label) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return null;
        }

        ArrayList<PlaceNode> placeNodes = new ArrayList<>();
        ArrayList<Node2> deviceNodes = NodesTableHandler.getInstance(mContext).getNodes(mContext, "location");

        for (Node2 deviceNode : deviceNodes) {

            if (deviceNode.hasLabel(label)) {
                PlaceNode placeNode = new PlaceNode(deviceNode.nodeId,
                        deviceNode.radius, deviceNode.name);

                placeNodes.add(placeNode);
            }
        }

        return placeNodes;
    }

    /**
     * Returns true once the command is started; the device list arrives later through
     * devicesRequestCallback.
     */
    public boolean getKnownDevices(DevicesRequestCallback devicesRequestCallback) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS,
                getMethodName());

        GetKnownDevicesCommand command = new GetKnownDevicesCommand();
        command.execute(mContext, getAppUid(), devicesRequestCallback);
        return true;
    }

    /**
     * Read from the local capabilities table; returns null rather than an empty list when the user
     * is not logged in.
     */
    public ArrayList<Capability> getKnownCapabilities() {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return null;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS,
                getMethodName());

        ArrayList<Capability> capabilities = CapabilitiesTableHandler.getInstance().getAll(mContext);
        return capabilities;
    }

    /**
     * Walks every "device" node and that device's capabilities from the devices table, compares
     * names case-insensitively and returns at the first match. Example: "Bluetooth" matches a
     * capability named "bluetooth". Returns false when not logged in, for an empty name, or when
     * no device has the capability.
     */
    public boolean hasDeviceWithCapability(String capabilityName) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }

        if (TextUtils.isEmpty(capabilityName)) {
            Log.e(getClass().getSimpleName(),
                    "capabilityName can't be empty");
            return false;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS,
                getMethodName());

        ArrayList<Node2> deviceNodes = NodesTableHandler.getInstance(mContext).getNodes(mContext, "device");

        for (int i = 0; i < deviceNodes.size(); i++) {
            Node2 deviceNode = deviceNodes.get(i);

            ArrayList<Capability> deviceCapabilities = DevicesTableHandler.getInstance().getDeviceCapabilities(
                    mContext,
                    deviceNode.getId());

            for (int j = 0; j < deviceCapabilities.size(); j++) {
                if (capabilityName.equalsIgnoreCase(deviceCapabilities.get(j).getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts the services picker with no device filter. The receiver from setBroadcastForPicker is
     * registered before the picker starts, and it carries the picker's result to callback.
     */
    public boolean addDevice(PickerCallback callback) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, "addDevice");
        setBroadcastForPicker(callback);


        PickersHelper.getInstance().startPicker(
                mContext,
                Consts.PickersSelection.Services.ordinal(),
                2,
                Consts.PickersCookie.None, true,
                new AddDevicePickerData(getAppUid()));

        return true;
    }

    /**
     * Variant that starts the picker with a list of required capabilities. A null or empty list is
     * rejected before any receiver is registered.
     */
    public boolean addDevice(ArrayList<String> deviceCapabilities, PickerCallback callback) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }

        if (deviceCapabilities == null || deviceCapabilities.isEmpty()) {
            Log.e(getClass().getSimpleName(),
                    "deviceCapabilities can't be empty.");
            return false;
        }

        // Sorts in place, which reorders the caller's list too; the joined string becomes the
        // analytics value, so [wifi, bluetooth] is recorded as "bluetooth, wifi".
        Collections.sort(deviceCapabilities);
        String capabilities = TextUtils.join(", ", deviceCapabilities);

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, "addDeviceCapabilities", capabilities);
        setBroadcastForPicker(callback);
        PickersHelper.getInstance().startPicker(
                mContext,
                Consts.PickersSelection.Services.ordinal(),
                2,
                Consts.PickersCookie.None, true,
                new AddCapabilitiesPickerData(getAppUid(),
                        deviceCapabilities));

        return true;
    }

    /**
     * Variant for a single named device, which must already exist in the local devices table;
     * unknown names are rejected, and the log points to getKnownDevices.
     */
    public boolean addDevice(String deviceName, PickerCallback callback) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }

        if (TextUtils.isEmpty(deviceName)) {
            Log.e(getClass().getSimpleName(),
                    "deviceName can't be empty.");
            return false;
        }

        if (DevicesTableHandler.getInstance().getDevice(
                mContext,
                deviceName) == null) {
            Log.e(getClass().getSimpleName(),
                    deviceName + " isn't a known device," +
                            " you can use getKnownDevices method in order to receive devices' list.");
            return false;
        }
        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, "addDeviceSpecificDevice", deviceName);

        Log.i(getClass().getSimpleName(), "Trying to add device : " + deviceName);

        setBroadcastForPicker(callback);
        PickersHelper.getInstance().startPicker(
                mContext,
                Consts.PickersSelection.Services.ordinal(),
                2,
                Consts.PickersCookie.None, true,
                new AddSpecificDevicePickerData(getAppUid(), deviceName));

        return true;
    }

    /**
     * Adds a labelled place for the user. The label is lowercased before lookup and must exist in
     * the labels table. Latitude and longitude both 0 mean "use the best last known location".
     * Each coordinate must then pass isValidCoordinate and stay in range: latitude in [-90, 90],
     * longitude in [-180, 180]. The title is trimmed. True only means the request was handed to
     * PlacesHelper; addPlaceCallback receives the outcome.
     */
    public boolean addPlace(String label, double latitude, double longitude, String picturePath, String title, AddPlaceCallback addPlaceCallback) {

        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated, will not add place.");
            return false;
        }

        String labelToCheck = label == null ? null : label.toLowerCase();
        // A null label stays null for the lookup; when no matching label row is returned, the
        // method stops with false.
        Label deviceLabel = LabelsTableHandler.getInstance().getLabel(mContext, labelToCheck);

        if (deviceLabel == null) {
            Log.e(getClass().getSimpleName(), "The label provided( " + label + ") " +
                    "isn't a valid Lorvivel label. Check out : https://dev" +
                    ".example/docs/api/labels ->  are you sure the label is in that list?");
            return false;
        }

        // Only the exact pair (0, 0) triggers the fallback; latitude 0 with a non-zero longitude
        // is used as given.
        if (latitude == 0 && longitude == 0) {
            final Location lastKnownLocation = getLastKnownLocation();
            if (lastKnownLocation != null) {
                latitude = lastKnownLocation.getLatitude();
                longitude = lastKnownLocation.getLongitude();
            } else {
                Log.e(getClass().getSimpleName(), "latitude and longitude are " +
                        "both 0, so Lorvivel wants to look for your user's current location, " +
                        "but the last known location is not available");
                return false;
            }
        }


        // Example: 32.123456 has six decimals and is in range, so it passes; 32.5 is in range but
        // fails the precision check.
        if (!isValidCoordinate(latitude) || latitude > 90 || latitude < -90) {
            Log.e(getClass().getSimpleName(), "Latitude should have at least 6 " +
                    "digits after decimal point, or between [-90,90]. Can't add this location. " +
                    "http://gis.stackexchange.com/a/8674");
            return false;
        }

        if (!isValidCoordinate(longitude) || longitude > 180 || longitude < -180) {
            Log.e(getClass().getSimpleName(), "Longitude should have at least " +
                    "6 digits after decimal point, or between [-180,180]. Can't add " +
                    "this location. http://gis.stackexchange.com/a/8674");
            return false;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());

        PlacesHelper.addPlace(
                mContext,
                deviceLabel, latitude, longitude, picturePath, title == null ? null : title.trim(), addPlaceCallback);
        return true;
    }

    /**
     * Runs UserDetailsCommand with the app id; the details arrive through userDetailsCallbacks.
     */
    public void getUserDetails(UserDetailsCallbacks userDetailsCallbacks) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());

        UserDetailsCommand userDetailsCommand =
                new UserDetailsCommand(getContext());
        userDetailsCommand.execute(getAppUid(), userDetailsCallbacks);
    }

    /**
     * Same pattern as getUserDetails, for the user's phone number.
     */
    public void getUserPhone(UserPhoneCallbacks userPhoneCallbacks) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());

        UserPhoneCommand command =
                new UserPhoneCommand(getContext());
        command.execute(getAppUid(), userPhoneCallbacks);
    }

    /**
     * Rejects a timestamp of zero or less, then sends it in seconds. The millisecond value is
     * divided by 1000 with truncation, so 5500 ms becomes 5 s. The true flag is passed to
     * SituationRequestData as given.
     */
    public void getUserSituation(SituationCallbacks callbacks, long timestamp) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        if (timestamp <= 0) {
            Log.e(getClass().getSimpleName(), "timestamp can't be < 0");
            return;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());


        // convert timestamp from ms -> s.

        SituationRequestData data = new SituationRequestData(timestamp / 1000, true);

        UserSituationCommand command =
                new UserSituationCommand(getContext());
        command.execute(data, getAppUid(), callbacks);
    }

    /**
     * Returns the access token stored in SettingsStore for this app id. Returns null when the user
     * is not logged in or when no appUid is set.
     */
    public String getUserAccessToken() {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return null;
        }

        if (!TextUtils.isEmpty(getAppUid())) {
            return SettingsStore.getInstance(mContext).getUserAccessToken(getAppUid());
        }

        return null;
    }

    /**
     * The timestamp goes to the command unchanged; unlike getUserSituation, there is no range
     * check and no conversion to seconds.
     */
    public void getDailySummary(long timestamp, DailySummaryCallbacks callback) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());

        DailySummaryCommand dailySummaryCommand =
                new DailySummaryCommand(getContext());
        dailySummaryCommand.execute(getAppUid(), timestamp, callback);
    }

    /**
     * start and end go to the command exactly as given, along with the app id.
     */
    public void getSleepProfile(long start, long end, SleepProfileCallbacks callback) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());

        SleepProfileCommand sleepProfileCommand =
                new SleepProfileCommand(getContext());
        sleepProfileCommand.execute(getAppUid(), start, end, callback);
    }

    /**
     * Deprecated form that opens the simulation screen. NO_HISTORY keeps that screen off the back
     * stack once the user leaves it, and NEW_TASK allows the start from a non-activity context.
     */
    @Deprecated
    public boolean simulateAnEvent() {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return false;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());

        Intent intent = new Intent(mContext, EventSimulationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        mContext.startActivity(intent);

        return true;
    }

    /**
     * Unlike most methods here, it also reports the not-logged-in case through callBack.onFailure,
     * not only in the log.
     */
    public void simulateAnEvent(String eventName, SimulateEventCallBack callBack) {
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            callBack.onFailure(eventName, "User must be logged in before trying to simulate an event");
            return;
        }

        // Start and end are both the current time in seconds, read by two separate calls, so they
        // are equal or one second apart.
        long startTime = System.currentTimeMillis() / 1000;
        long endTime = System.currentTimeMillis() / 1000;
        SimulateEventCommand simulateEventCommand = new SimulateEventCommand(startTime, endTime, eventName, callBack);
        simulateEventCommand.execute(mContext);
    }

    /**
     * Checks the id before the login state, then sends feedback with the relevance flag. The
     * result is only logged and never returned to the caller.
     */
    public void sendFeedbackOnEvent(final String lorvivelId, boolean isEventRelevance) {
        if (TextUtils.isEmpty(lorvivelId)) {
            Log.e(getClass().getSimpleName(),
                    "lorvivelId is empty," + getMethodName() + " can't be initiated.");
            return;
        }

        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());


        CommandDataReceivedListener incommandDataReceivedListener = new CommandDataReceivedListener(mContext, ApiConfig.SEND_FEEDBACK, 1,
                new CommandResultListener() {
                    @Override
                    public void onResultSuccess(BaseResponseData data, Object source) {
                        Logger.log(mContext, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "LorvivelApiClient", "sendFeedbackOnEvent()", "SUCCESS");
                    }

                    @Override
                    public void onResultError(String errorMsg, Object source) {
                        Logger.log(mContext, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "LorvivelApiClient", "sendFeedbackOnEvent()", "FAILED: " + errorMsg);
                        Log.e(getClass().getSimpleName(), "Failed to send feedback to an event. Reason : " + errorMsg);
                    }
                });

        SendFeedbackCommand incommand = new SendFeedbackCommand(incommandDataReceivedListener, lorvivelId, isEventRelevance);
        incommand.execute();
    }


    /**
     * Static form for code that has a Context but no client instance. It sends feedback through
     * the SendFeedbackCommand constructor that takes only the id, so no relevance flag is sent.
     * Inside the error handler, getClass() refers to the anonymous listener, so that class's name
     * becomes the log tag.
     */
    public static void sendFeedbackOnEvent(final Context context, final String lorvivelId) {

        if (context == null) {
            Log.e(LorvivelApiClient.class.getSimpleName(),
                    "Context is null, sendFeedbackOnEvent can't be initiated.");
            return;
        }

        if (TextUtils.isEmpty(lorvivelId)) {
            Log.e(context.getClass().getSimpleName(),
                    "lorvivelId is empty, sendFeedbackOnEvent can't be initiated.");
            return;
        }

        if (!AppStateHelper.isUserLoggedIn(context)) {
            Log.e(context.getClass().getSimpleName(),
                    "User isn't logged in, sendFeedbackOnEvent can't be initiated.");
            return;
        }

        CommandDataReceivedListener commandDataReceivedListener = new CommandDataReceivedListener(context, ApiConfig.SEND_FEEDBACK, 1,
                new CommandResultListener() {
                    @Override
                    public void onResultSuccess(BaseResponseData data, Object source) {
                        Logger.log(context, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "LorvivelApiClient", "sendFeedbackOnEvent()", "SUCCESS");
                    }

                    @Override
                    public void onResultError(String errorMsg, Object source) {
                        Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "LorvivelApiClient", "sendFeedbackOnEvent()", "FAILED: " + errorMsg);
                        Log.e(getClass().getSimpleName(), "Failed to send feedback to an event. Reason : " + errorMsg);
                    }
                });

        SendFeedbackCommand incommand = new SendFeedbackCommand(commandDataReceivedListener, lorvivelId);
        incommand.execute();
    }

    /**
     * Names of all locally defined events that have at least one label from getLabels, sorted.
     * Returns an empty list, not null, when the user is not logged in.
     */
    public ArrayList<String> getLocationBasedEvents() {
        ArrayList<String> locationBasedEvents = new ArrayList<>();
        if (!AppStateHelper.isUserLoggedIn(mContext)) {
            Log.e(getClass().getSimpleName(),
                    "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return locationBasedEvents;
        }

        AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, getMethodName());

        ArrayList<EventDefinition> allLorvivelEvents =
                EventDefinitionsTableHandler.getInstance().getAll(mContext);

        for (int index = 0; index < allLorvivelEvents.size(); index++) {

            // getLabels reads each event's definition again by name, so each event costs one more
            // table lookup.
            ArrayList<String> eventLabels = getLabels(allLorvivelEvents.get(index).getName());
            if (!eventLabels.isEmpty()) {
                // event might have some required labels
                locationBasedEvents.add(allLorvivelEvents.get(index).getName());
            }
        }

        // Empty names sort after all others and the rest use natural String order, so ["b", "",
        // "a"] becomes ["a", "b", ""].
        Collections.sort(locationBasedEvents, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (TextUtils.isEmpty(s1)) {
                    return 1;
                } else if (TextUtils.isEmpty(s2)) {
                    return -1;
                }

                return s1.compareTo(s2);
            }
        });

        return locationBasedEvents;
    }

    /**
     * Shared body of subscribe and unsubscribe. When event validation is on in SettingsStore and
     * the event has no local definition, it fails with code 11 and sends nothing. Otherwise an
     * empty request id falls back to the event name, the subscribe flag picks the register or
     * unregister action, and the command runs with a main-looper callback stub. A RemoteException
     * is reported as code 4 on the main looper.
     */
    private void subscribeAux(final String eventName, final String requestID, final
    SubscriptionRequestCallbacks subscriptionRequestCallbacks,
                              String params, boolean subscribe) {
        // When validation is off, any event name goes to the command, including names with no
        // local definition.
        if (SettingsStore.getInstance(mContext).shouldValidateEvents() &&
                !shouldSubscribeToEvent(eventName)) {
            Log.w(getClass().getSimpleName(), "Event " + eventName + " isn't a valid Lorvivel event, can't " +
                    "subscribe to this event.");
            if (subscriptionRequestCallbacks != null) {
                subscriptionRequestCallbacks.onFailure(eventName, new Bundle(), 11);
            }
            return;
        }
        // Example: subscribing to "arrival" with an empty requestID builds a request whose id is
        // also "arrival", and removeSubscription with an empty requestID builds the same id.
        SubscriptionRequest.Builder builder = new SubscriptionRequest.Builder(
                TextUtils.isEmpty(requestID) ?
                        eventName :
                        requestID,
                eventName,
                subscribe ? "com.lorvivel.android.ACTION_REGISTER_EVENT" :
                        "com.lorvivel.android.ACTION_UNREGISTER_EVENT",
                "Sample usage description for " + eventName,
                "all",
                params, getAppUid());

        SubscriptionRequest subscriptionRequest = builder.build();

        try {
            AnalyticsTracker.getInstance().trackEvent(mContext, API_CALLS, SDK_API_CALLS, subscribe ? "subscribeToEvent" : "removeSubscription");

            SubscriptionCommand command = new SubscriptionCommand(getContext());
            // The analytics event is recorded before execute, so a RemoteException still leaves
            // that record.
            command.execute(subscriptionRequest, createRequestCallbackStub(subscriptionRequestCallbacks));
        } catch (RemoteException e) {
            e.printStackTrace();

            if (subscriptionRequestCallbacks != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        subscriptionRequestCallbacks.onFailure(eventName, new Bundle(), 4);
                    }
                });
            }
        }
    }

    /**
     * Registers a new receiver for the picker action on every call. The first broadcast passes its
     * boolean extra to the callback (true when the extra is absent), and the receiver then
     * unregisters itself. Each receiver therefore reports exactly one result.
     */
    private void setBroadcastForPicker(final PickerCallback callback) {
        BroadcastReceiver pickerBC = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callback
                        .onResult(intent.getBooleanExtra("com.lorvivel.android.SDK_PICKER_RESULT",
                                true));

                context.unregisterReceiver(this);
            }
        };
        IntentFilter filter = new IntentFilter("com.lorvivel.android.ACTION_PICKERS");
        // On API 33 and above a receiver must declare whether it is exported; this one is not
        // exported, so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(pickerBC, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(pickerBC, filter);
        }
    }

    /**
     * Adapts the app's callbacks to the binder stub type that SubscriptionCommand takes. Each call
     * on the stub is reposted to the main looper, so the app's callbacks run on the main thread. A
     * null callbacks object makes both methods do nothing.
     */
    private com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub createRequestCallbackStub(
            final SubscriptionRequestCallbacks subscriptionRequestCallbacks) {

        return new com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub() {

            @Override
            public void onSuccess(final String eventName, final Bundle bundle, final String requestID) throws RemoteException {
                if (subscriptionRequestCallbacks != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            subscriptionRequestCallbacks.onSuccess(eventName, bundle,
                                    requestID);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String eventName, final Bundle bundle, final int errorCode) throws RemoteException {
                if (subscriptionRequestCallbacks != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            subscriptionRequestCallbacks.onFailure(eventName, bundle, errorCode);
                        }
                    });
                }
            }
        };
    }

    /**
     * Same adaptation for subscription lists, again reposting to the main looper. onFailure
     * ignores resultData and passes a new empty Bundle, keeping only the error code.
     */
    private GetSubscriptionsRequestCallbacks.Stub createGetSubscriptionsCallbackStub(final
                                                                                     GetSubscriptionsCallbacks callbacks) {
        return new GetSubscriptionsRequestCallbacks.Stub() {

            @Override
            public void onSuccess(final List<AppSubscription> appSubscriptions) throws RemoteException {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSuccess(appSubscriptions);
                    }
                });
            }

            @Override
            public void onFailure(Bundle resultData, final int errorCode) throws RemoteException {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(new Bundle(), errorCode);
                    }
                });
            }
        };
    }

    /**
     * Counts the digits after the decimal point in the plain string from BigDecimal.valueOf, which
     * follows Double.toString, and accepts six or more. Example: -122.4194155 yields "4194155",
     * seven digits, so it is valid. 32.123450 prints as "32.12345", five digits, so it fails even
     * though six were written.
     */
    private boolean isValidCoordinate(double coord) {
        String strCoord = BigDecimal.valueOf(coord).toPlainString();
        String[] splitCoord = strCoord.split("\\.");
        return splitCoord[1].length() >= 6;
    }

    /**
     * Returns the name of the method that called getMethodName, read from the current thread's
     * stack trace at index 3. On Android that index lies past the stack-walk frames and
     * getMethodName itself. The name is logged too, and any exception gives "". It depends on
     * stack depth, so it must be called directly from the public method it names, not through a
     * helper.
     */
    private String getMethodName() {
        try {
            String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            Log.i(getClass().getSimpleName(), "Method : " + methodName);

            return methodName;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return "";
    }

    /**
     * Returns null without touching LocationManager unless fine location is granted at runtime.
     * Otherwise it asks each enabled provider for its last fix and keeps the smallest accuracy
     * value, which is the tightest radius. For example, a 12 m gps fix beats a 40 m network fix.
     * Returns null when no provider has a fix.
     */
    private Location getLastKnownLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(getClass().getSimpleName(), "latitude and longitude are " +
                    "both 0, so Lorvivel wants to look for your user's current location, " +
                    "but the location permissions are not granted, can't preform the method");
            return null;
        }
        LocationManager mLocationManager =
                (LocationManager) mContext
                        .getSystemService(Context
                                .LOCATION_SERVICE);

        // true limits the list to providers that are currently enabled.
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        return bestLocation;
    }

    /**
     * Starts the background service with the activate_foreground extra and persists the same flag,
     * so the stored value always matches the last request made here.
     */
    public void startLorvivelForeground(boolean isForeground) {
        Intent intent = new Intent(mContext, LorvivelService.class);
        intent.putExtra("activate_foreground", isForeground);
        mContext.startService(intent);
        SettingsStore.getInstance(getContext()).setForegroundActive(isForeground);
    }

    /**
     * Checking if the manifest file has ACCESS_FINE_LOCATION
     *
     * @return true if has permission, false otherwise
     */
    private boolean checkLocationPermission() {
        // Reads requestedPermissions from this app's own PackageInfo, which covers what the
        // manifest declares, not whether the user granted it at runtime; getLastKnownLocation
        // performs the runtime check.
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(),
                            PackageManager.GET_PERMISSIONS);

            String[] permissions = packageInfo.requestedPermissions;
            // Returns at the first match; reaching the end of the loop falls through to the false
            // return below.
            for (String permission : permissions) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("PERMISSIONS", "There is no ACCESS_FINE_LOCATION permission in manifest");
            return false;
        }

        Log.e("PERMISSIONS", "There is no ACCESS_FINE_LOCATION permission in manifest");
        return false;
    }


}
