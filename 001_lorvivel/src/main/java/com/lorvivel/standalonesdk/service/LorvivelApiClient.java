/*
 * Client object through which a host app signs a user in to the service and then calls its
 * account, subscription, place, device, insight and feedback APIs. getClient hands out one shared
 * instance. init() records whether the manifest requests fine location, may start the in-process
 * controller, and registers satellite status listeners. Sign-in goes through
 * validateAuthentication, which sets the isAuthInProgress flag; it then continues either to
 * processAuth, which sends a network request, or to processPhoneAuth, which opens a screen and
 * waits for a result broadcast. The completion handlers of both paths clear the flag. Most other
 * public methods first require EventBroadcasts.hasActiveSession, then build a request around the
 * app uid and the endpoint from LorvivelEndpoints, enqueue it, and report results through caller
 * callbacks.
 */
package com.lorvivel.standalonesdk.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorvivel.android.authentication.BaseAuthenticateCallBack;
import com.lorvivel.android.authentication.PushRequestJobService;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.dashboard.activity.AppAuthenticationActivity;
import com.lorvivel.dashboard.activity.AppAuthenticationLightActivity;
import com.lorvivel.dashboard.activity.EventSimulationActivity;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;
import com.lorvivel.resources.device.DevicesRequestCallback;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.place.AddPlaceCallback;
import com.lorvivel.resources.place.AddPlaceListener;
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
import com.lorvivel.sdk.object.SubscriptionMethod;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.util.Utils;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.command.AccessTokensRequest;
import com.lorvivel.command.AddPlaceRunnable;
import com.lorvivel.command.AuthManagerCallback;
import com.lorvivel.command.AuthenticateManager;
import com.lorvivel.command.BooleanResultCallback;
import com.lorvivel.command.CapabilitiesParams;
import com.lorvivel.command.CapabilitiesTableHandler;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.DailySummaryFetcherCallback;
import com.lorvivel.command.DailySummaryRequest;
import com.lorvivel.command.DailySummaryRequestExecutor;
import com.lorvivel.command.TimestampPrefs;
import com.lorvivel.command.DateUtils;
import com.lorvivel.command.DeviceNameParams;
import com.lorvivel.command.DeviceRegistrationBody;
import com.lorvivel.command.DeviceStateTableHandler;
import com.lorvivel.command.DeviceTableHandler;
import com.lorvivel.command.DevicesFetcherCallback;
import com.lorvivel.command.DevicesRequest;
import com.lorvivel.command.DevicesRequestExecutor;
import com.lorvivel.command.EnvironmentRoute;
import com.lorvivel.command.EnvironmentRouter;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.EventDefinitionTableHandler;
import com.lorvivel.command.EventFeedbackRequest;
import com.lorvivel.command.ForegroundDetector;
import com.lorvivel.command.ForegroundStateWriter;
import com.lorvivel.command.GcmRegistrar;
import com.lorvivel.command.GetPermissionsRequestExecutor;
import com.lorvivel.command.GetSituationRequestExecutor;
import com.lorvivel.command.GetSleepProfileRequestExecutor;
import com.lorvivel.command.GetSubscriptionsRequestExecutor;
import com.lorvivel.command.GetUserDetailsRequestExecutor;
import com.lorvivel.command.GetUserPhoneRequestExecutor;
import com.lorvivel.command.GnssStatusCallback;
import com.lorvivel.command.GpsStatusListener;
import com.lorvivel.command.IntentParams;
import com.lorvivel.command.LabelTableHandler;
import com.lorvivel.command.NamedLocation;
import com.lorvivel.command.NetworkRequestWrapper;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.LorvivelEndpoints;
import com.lorvivel.command.Node2;
import com.lorvivel.command.NodeTableHandler;
import com.lorvivel.command.PermissionStateChecker;
import com.lorvivel.command.PermissionsRevokerCallback;
import com.lorvivel.command.PhoneRequest;
import com.lorvivel.command.PickersLauncher;
import com.lorvivel.command.Place;
import com.lorvivel.command.RequestCallback;
import com.lorvivel.command.RequestParams;
import com.lorvivel.command.VolleyRequestBuilder;
import com.lorvivel.command.RevokePermissionsRequestExecutor;
import com.lorvivel.command.RouteListener;
import com.lorvivel.command.SatellitesTracker;
import com.lorvivel.command.UserSession;
import com.lorvivel.command.SharedInstance;
import com.lorvivel.command.SilentUserRequest;
import com.lorvivel.command.SimulateEventRequest;
import com.lorvivel.command.SimulatedEventFailCallback;
import com.lorvivel.command.SimulatedEventPostCallback;
import com.lorvivel.command.SituationsRequest;
import com.lorvivel.command.SleepProfileFetcherCallback;
import com.lorvivel.command.SleepRequest;
import com.lorvivel.command.SubscriptionRequestExecutor;
import com.lorvivel.command.SyncConfig;
import com.lorvivel.command.TimestampValue;
import com.lorvivel.command.UserDetailsFetcherCallback;
import com.lorvivel.command.UserPhoneFetcherCallback;
import com.lorvivel.command.UserRequest;
import com.lorvivel.command.UserSituationFetcherCallback;
import com.lorvivel.command.VerificationResponseData;
import com.placer.client.Placer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvivelApiClient extends com.lorvivel.sdk.service.LorvivelApiClient {

    /**
     * Left null when ForegroundDetector.getInstance throws IllegalStateException in init(), so
     * code reading this field has to allow for null.
     */
    private ForegroundDetector mFgWatchdog;
    private AuthenticateManager mAuthManager;
    /**
     * Shared instance returned by getClient. It is created lazily under the class lock. Instances
     * built with the public Builder constructor are never stored here, so getClient does not
     * return them.
     */
    private static LorvivelApiClient sInstance;
    /**
     * Guards against overlapping sign-ins. validateAuthentication sets it as its last step. Route
     * failures, the request result handlers and the phone-auth result receiver clear it. While it
     * is true, a new authenticate call fails with code 19.
     */
    private boolean isAuthInProgress;
    /**
     * Satellite tracker singleton. init() registers GNSS or GPS status listeners on it when
     * location requests are allowed and fine location is granted.
     */
    private SatellitesTracker mSatelliteHandler;

    /**
     * Client for communicating with the Lorvivel server
     */
    private LorvivelApiClient(Context context) {
        // Only the application context is kept, so the long-lived shared instance never holds on
        // to an Activity. init() runs after this assignment because every step in it reads the
        // context.
        this.mContext = context.getApplicationContext();
        init();
    }

    public LorvivelApiClient(Builder builder) {
        // The superclass is configured from the builder before init() runs, so init() sees the
        // builder's context. This instance is independent of the one getClient shares.
        super(builder);
        init();
    }

    /**
     * Returns the shared client, updating its context, app uid and app secret.
     *
     * @param context
     * @param appUid
     * @param appSecret
     */
    public synchronized static LorvivelApiClient getClient(Context context, String appUid, String appSecret) {
        // The application context is taken before the singleton check, so both the first creation
        // and later updates store an application context, never the caller's Activity.
        context = context.getApplicationContext();

        if (sInstance == null) {
            sInstance = new LorvivelApiClient(context);
        }
        // Reassigned on every call even when the instance already exists, so the most recent
        // caller's context is the one used from then on.
        sInstance.mContext = context;

        // Uid and secret are overwritten on every call. If two callers pass different credentials,
        // the last call decides which app identity all later requests on the shared client use.
        sInstance.setAppUid(appUid);
        sInstance.setAppSecret(appSecret);

        return sInstance;
    }

    private void init() {

        // Checks only whether the host manifest requests ACCESS_FINE_LOCATION, not whether the
        // permission has been granted. The answer is stored in UserSession for other components to
        // read.
        boolean isLocationPermissionDefined = checkLocationPermission();
        UserSession.getInstance(getContext()).setLocationPermissionDefined(isLocationPermissionDefined);

        // The in-process controller is started only when the package named by
        // SDKUtils.getLorvivelPackage is not installed. It is started with a SyncConfig that
        // carries only this app's name. When that package is present, this step is skipped.
        if (!Utils.isPackageInstalled(SDKUtils.getLorvivelPackage(), getContext())) {
            SharedInstance.getInstance();
            getContext();
            SyncConfig syncConfig = new SyncConfig();
            syncConfig.appName = LorvivelController.getAppName(getContext());
            LorvivelController.getInstance().init2(getContext(), syncConfig);
        }

        if (mContext != null && EventBroadcasts.hasActiveSession(mContext)) {
            LorvivelController.getInstance();
            mContext.getApplicationContext();
        }

        // Both are process-wide singletons. The auth state and listener stored on the
        // AuthenticateManager are therefore shared with every other user of that manager.
        mAuthManager = AuthenticateManager.getInstance();
        mSatelliteHandler = SatellitesTracker.getInstance(getContext());

        // Register for satellite status updates when location requests are allowed
        SatellitesTracker satellitesTracker = mSatelliteHandler;
        // The tracker keeps its context in contextRef. If get() yields null, no listener is
        // registered and init() continues.
        Context trackerContext = satellitesTracker.contextRef.get();
        if (trackerContext != null) {
            // Listeners are attached only when StateAlertManager.handleLocationRequest returns
            // true for the tracker's context. Otherwise no location service is touched.
            if (!StateAlertManager.getInstance().handleLocationRequest(trackerContext.getApplicationContext())) {
                satellitesTracker.getClass().getSimpleName();
            } else {
                satellitesTracker.locationManager = (LocationManager) trackerContext.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                // API 24 and above use a GnssStatus callback delivered on a dedicated
                // HandlerThread. Older releases use the GpsStatusListener API on the tracker.
                if (Build.VERSION.SDK_INT >= 24) {
                    HandlerThread thread = new HandlerThread("SatellitesHandler", 10);
                    thread.start();
                    Looper looper;
                    // The handler thread is started before the permission check. If fine location
                    // is not granted or no looper is available, the thread is quit right away so
                    // an idle looper thread is not left running.
                    if (ActivityCompat.checkSelfPermission(trackerContext.getApplicationContext(),
                            "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                            && (looper = thread.getLooper()) != null) {
                        satellitesTracker.locationManager.registerGnssStatusCallback(
                                new GnssStatusCallback(satellitesTracker), new Handler(looper));
                    } else {
                        thread.quit();
                    }
                } else {
                    satellitesTracker.gpsListener = new GpsStatusListener(satellitesTracker);
                    if (trackerContext != null) {
                        if (ActivityCompat.checkSelfPermission(trackerContext.getApplicationContext(),
                                "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                            // Without fine location on older releases, the missing permission is
                            // logged at error level and the GPS listener is created but not added.
                            Logger.getInstance(trackerContext).log(Logger.Level.ERROR, Logger.Category.UTILS,
                                    Logger.Type.LOCATION, "SatellitesHandler", "registerGpsListener()",
                                    "Location Permission is not granted");
                        } else {
                            satellitesTracker.locationManager.addGpsStatusListener(satellitesTracker.gpsListener);
                        }
                    }
                }
            }
        }

        // Failure to get the foreground detector does not abort init(). It is logged and
        // mFgWatchdog stays null.
        try {
            this.mFgWatchdog = ForegroundDetector.getInstance(getContext());

        } catch (IllegalStateException e) {
            Logger.logThrowable(getContext(), Logger.Level.ERROR, Logger.Category.ENGAGEMENT, "LorvivelApiClient", "init()", e);
        }
    }

    @Override
    public void disconnect() {
        // The superclass performs the actual disconnect. Nothing else here changes state.
        super.disconnect();
        SharedInstance.getInstance();
        getMethodName();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    /**
     * A purely local check: any non-empty access token stored in UserSession counts as logged in.
     * The server is not consulted. validateAuthentication and setExternalId use this check, while
     * most other methods use EventBroadcasts.hasActiveSession.
     */
    public boolean isLoggedIn() {
        UserSession prefs = UserSession.getInstance(this.getContext());
        String currentAccessToken = prefs.getAccessToken();
        if (!TextUtils.isEmpty(currentAccessToken)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The Standalone client authentication method, using a default authentication request.
     *
     * @param callback - the callback to invoke when operation is finished
     * @return
     */
    public boolean authenticate(AuthenticateCallback callback) {
        // Passing null selects the AuthenticationRequest overload. processPhoneAuth then builds a
        // default request, so this sign-in opens the light authentication screen.
        return authenticate(null, callback);
    }

    /**
     * Checks run in a fixed order, and the first failure stops the rest. A null callback, or an
     * empty app uid, returns false with no callback. A device lacking Bluetooth or location
     * features fails with 26. An already logged-in user gets no callback; the manager's state is
     * moved to Authenticated and false is returned. A bad external id fails with 27. A sign-in
     * already running fails with 19. For example, "user_42" passes the external id check, while
     * "user 42" (space) or a 33-character id fails. A null or empty id skips that check.
     */
    private boolean validateAuthentication(BaseAuthenticateCallBack callback, String externalId) {
        if (callback == null) {
            getClass().getSimpleName();
            return false;
        }

        if(!validateDevice(mContext.getApplicationContext())) {
            callback.onFailure(26);
            return false;
        }

        if (TextUtils.isEmpty(getAppUid())) {
            getClass().getSimpleName();
            return false;
        }

        if (isLoggedIn()) {
            getClass().getSimpleName();
            mAuthManager.onStateChanged(AuthenticationState.Authenticated);
            return false;
        }

        if (!TextUtils.isEmpty(externalId)
                && (!externalId.matches("^[a-zA-Z0-9_-]+$") || externalId.length() > 32)) {
            getClass().getSimpleName();
            SDKUtils.errorCodeToString(27);
            callback.onFailure(27);
            return false;
        }

        if (isAuthInProgress) {
            getClass().getSimpleName();
            callback.onFailure(19);
            return false;
        }

        // Set only after every check has passed, so an early return never leaves the flag stuck at
        // true.
        isAuthInProgress = true;

        return true;
    }

    public boolean authenticate(final AnonymousAuthenticationRequest anonymousAuthenticationRequest, final AnonymousAuthenticateCallBack callback) {
        // The request object is read before validation, so it must not be null.
        final String externalID = anonymousAuthenticationRequest.getExternalId();
        if(!validateAuthentication(callback, externalID)) return false;

        // The cached endpoint configuration is dropped before a new sign-in, so the auth URL and
        // the trusted flag are read fresh.
        LorvivelEndpoints.clearCache();

        final String pushToken;

        // An instance id (push) token is required. Without one the flag is cleared and the sign-in
        // fails with 15 before any network call.
        if (!TextUtils.isEmpty(pushToken = anonymousAuthenticationRequest.getInstanceIdToken())) {
            // For a trusted environment, a route is resolved first and processAuth runs from its
            // callback. The method then returns true at once, and the real outcome arrives through
            // the callback. A route failure clears the flag and reports 28.
            if (LorvivelEndpoints.getConfig(getContext()).isTrusted) {
                new EnvironmentRouter(getContext()).requestRoute(getAppUid(), new RouteListener() {
                    @Override
                    public void onRouteFailed(int reason, String description) {
                        isAuthInProgress = false;
                        callback.onFailure(28);
                    }

                    @Override
                    public void onRouteReceived(EnvironmentRoute result) {
                        processAuth(anonymousAuthenticationRequest, pushToken, callback, externalID);
                    }
                });
            } else {
                return processAuth(anonymousAuthenticationRequest, pushToken, callback, externalID);
            }
        } else {
            isAuthInProgress = false;
            callback.onFailure(15);
            return false;
        }

        return true;
    }

    private boolean processAuth(AnonymousAuthenticationRequest request, final String pushToken, final AnonymousAuthenticateCallBack callback, final String externalID) {
        // ANDROID_ID is passed as both device identifier arguments of the registration body.
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        final String appUid = getAppUid();
        final String appSecret = getAppSecret();
        final String timezoneId = TimeZone.getDefault().getID();

        Node2 node2 = NetworkUtils.buildDeviceInfo(getContext());

        DeviceRegistrationBody body = new DeviceRegistrationBody(timezoneId, appUid,
                appSecret, pushToken, deviceId, deviceId, node2, externalID);

        // The request targets the auth base URL from LorvivelEndpoints. Its result handlers below
        // are the only place the anonymous flow clears isAuthInProgress.
        RequestParams requestParams = new RequestParams(getContext(), LorvivelEndpoints.getAuthUrl(getContext()),
                1, new RequestCallback() {
            @Override
            public void onResultSuccess(BaseResponseData successData, Object extraData) {

                Logger.log(getContext(), Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                        "LorvivelApiClient", "authenticate():anonymous", "SUCCESS");

                // The success payload is assumed to be VerificationResponseData. The code, user id
                // and tokens are all read from it.
                VerificationResponseData result = (VerificationResponseData) successData;

                String code = result.code;
                String lorvivelId = result.userLorvivelId;

                // The user id is saved before onSuccess runs, so the caller's callback can already
                // read it from the session.
                UserSession.getInstance(getContext()).setLorvivelId(lorvivelId);

                final AnonymousAuthenticateData data = new AnonymousAuthenticateData(lorvivelId);

                // Receivers are enabled before the success callback, so broadcasts that follow
                // sign-in are handled even if the caller acts at once.
                LorvivelController.setReceiversEnabled(mContext, true);
                callback.onSuccess(data);

                // The app uid is stored in the manager's pushToken field. The token branch below
                // passes it to LorvivelController.sendCommands.
                mAuthManager.pushToken = appUid;
                // The response decides the flow. With no token, a push-based exchange is started
                // using the returned code. With a token, the tokens are stored directly and
                // commands are sent.
                if (TextUtils.isEmpty(result.token)) {
                    // No token yet: start the push based authentication
                    AuthenticateManager authManager = mAuthManager;
                    Context applicationContext = getContext().getApplicationContext();
                    Logger.log(applicationContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION,
                            Logger.Type.DEFAULT, "AuthenticateManager", "startPushAuthentication()", "");
                    // An access-token request still pending from an earlier attempt is stopped
                    // first, so two token flows do not run at once.
                    if (authManager.authState.equals(AuthenticationState.AccessTokenRequested)) {
                        authManager.stopAccessTokenRequest(applicationContext);
                    }
                    // The code, retry count and start time are reset before the state change. Any
                    // registered state listener then sees NotAuthenticated for a fresh attempt.
                    authManager.pushCode = code;
                    authManager.pushRetryCount = 0;
                    authManager.pushStartTime = System.currentTimeMillis();
                    authManager.onStateChanged(AuthenticationState.NotAuthenticated);
                    // This receiver waits for the event definition done action. On API 33+ it is
                    // registered as not exported, so only broadcasts from this app reach it.
                    IntentFilter definitionFilter = new IntentFilter("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
                    if (Build.VERSION.SDK_INT >= 33) {
                        applicationContext.registerReceiver(authManager.eventDefinitionReceiver, definitionFilter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        applicationContext.registerReceiver(authManager.eventDefinitionReceiver, definitionFilter);
                    }
                    // On API 21+ a persisted JobScheduler job carries the request tag and push
                    // code as extras. It waits at least 180000 ms (3 minutes) and backs off
                    // starting from 180000 ms. Because it reuses the job id
                    // Consts.Reserved.PUSH_REQUEST, scheduling replaces any pending job with that
                    // id. Older releases use an alarm instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        Context jobContext = applicationContext.getApplicationContext();
                        authManager.jobScheduler = (JobScheduler) jobContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        JobInfo.Builder jobBuilder = new JobInfo.Builder(Consts.Reserved.PUSH_REQUEST,
                                new ComponentName(jobContext, PushRequestJobService.class));
                        PersistableBundle extras = new PersistableBundle();
                        extras.putString("REQUEST_TAG", "pushRequestTag");
                        extras.putString("REQUEST_CODE", authManager.pushCode);
                        jobBuilder.setExtras(extras);
                        jobBuilder.setRequiredNetworkType(1);
                        jobBuilder.setMinimumLatency(180000L);
                        jobBuilder.setBackoffCriteria(180000L, 1);
                        authManager.jobScheduler.schedule(jobBuilder.build());
                        Logger.log(jobContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION,
                                Logger.Type.DEFAULT, "AuthenticateManager", "schedulePushRequestJob()", null);
                    } else {
                        authManager.schedulePushRequestAlarm(applicationContext);
                    }
                    // Besides the scheduled job or alarm, one push request is sent immediately.
                    // AuthManagerCallback receives its result.
                    authManager.sendPushRequest(applicationContext, authManager.pushCode,
                            new AuthManagerCallback(authManager, applicationContext));
                } else {
                    AuthenticateManager authManager = mAuthManager;
                    Context context = getContext();
                    if (result != null) {
                        // The state moves to AccessTokenRequested. sdkToken is stored as the
                        // access token that isLoggedIn reads, and token is stored as the user
                        // access token.
                        authManager.onStateChanged(AuthenticationState.AccessTokenRequested);
                        String token = result.token;
                        String accessToken = result.sdkToken;
                        UserSession.getInstance(context.getApplicationContext()).setAccessToken(accessToken);
                        UserSession.getInstance(context.getApplicationContext()).setUserAccessToken(token);
                        IntentFilter definitionFilter = new IntentFilter("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
                        if (Build.VERSION.SDK_INT >= 33) {
                            context.getApplicationContext().registerReceiver(authManager.eventDefinitionReceiver, definitionFilter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.getApplicationContext().registerReceiver(authManager.eventDefinitionReceiver, definitionFilter);
                        }
                        LorvivelController.getInstance();
                        // After the tokens are saved, commands are sent with the app uid held in
                        // pushToken.
                        LorvivelController.sendCommands(context.getApplicationContext(), authManager.pushToken);
                    }
                }
                // Cleared at the end of either success branch. Another authenticate call is
                // rejected until this point.
                isAuthInProgress = false;
            }

            @Override
            public void onResultError(String errorMessage, Object errorData) {

                // Every request error is reported with code 16, whatever the error message says.
                // The message is only logged.
                callback.onFailure(16);

                Logger.log(getContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                        "LorvivelApiClient", "authenticate():anonymous", "FAILED: " + errorMessage);
                isAuthInProgress = false;
            }
        });

        // The request is only queued. A true return means it was sent off, not that sign-in
        // succeeded.
        SilentUserRequest verificationRequest = new SilentUserRequest(requestParams, body);
        verificationRequest.enqueue();
        return true;
    }

    public void registerAuthStateListener(AnonymousAuthenticationStateListener listener) {
        // The manager holds a single listener, so registering replaces any earlier one.
        mAuthManager.listener = listener;
    }

    public void unregisterAuthStateListener() {
        mAuthManager.listener = null;
    }

    public AuthenticationState getAnonymousAuthenticationState() {
        // Returns the manager's current state, which both anonymous sign-in paths update.
        return mAuthManager.authState;
    }

    /**
     * The Standalone client authentication method with an authentication request.
     *
     * @param request  - can be null, the authentication request object
     * @param callback - the callback to invoke when operation is finished
     * @return
     */
    public boolean authenticate(final AuthenticationRequest request, final AuthenticateCallback callback) {
        // A null request is allowed. Its external id is then treated as absent during validation.
        if(!validateAuthentication(callback, request == null ? null : request.getExternalId())) return false;

        LorvivelEndpoints.clearCache();

        // The trusted check here reads the environment stored in UserSession, while the anonymous
        // path reads LorvivelEndpoints.getConfig. A route failure clears the flag and reports 28.
        if (UserSession.getInstance(getContext()).getEnvironment().isTrusted) {
            new EnvironmentRouter(getContext()).requestRoute(getAppUid(), new RouteListener() {
                @Override
                public void onRouteFailed(int reason, String description) {
                    isAuthInProgress = false;
                    callback.onFailure(28);
                }

                @Override
                public void onRouteReceived(EnvironmentRoute result) {
                    processPhoneAuth(request, callback);
                }
            });
        } else {
            return processPhoneAuth(request, callback);
        }

        return true;
    }

    /**
     * Public, so it can be called without validateAuthentication. Its result receiver still clears
     * isAuthInProgress. The request's app id and secret are always overwritten with the client's
     * own values.
     */
    public boolean processPhoneAuth(AuthenticationRequest request, final AuthenticateCallback callback) {
        if (request == null) {
            request = new AuthenticationRequest();
        }
        request.setAppId(getAppUid());
        request.setAppSecret(getAppSecret());

        // One receiver per attempt. It handles the success action or the failure action, calls the
        // callback, then unregisters itself and clears the flag. Only the first result broadcast
        // is therefore delivered.
        BroadcastReceiver authResultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // On success, receivers are enabled, an explicit SDK_AUTHENTICATE_SUCCESSFUL
                // broadcast is sent to LorvivelReceiver, and the parcelable data from the intent
                // goes to the callback.
                if ("com.lorvivel.android.SDK_PHONE_BASED_AUTHENTICATE_SUCCESSFUL".equals(intent.getAction())) {
                    getClass().getSimpleName();
                    LorvivelController.setReceiversEnabled(mContext, true);
                    Intent registerIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
                    registerIntent.setComponent(new ComponentName(mContext, LorvivelReceiver.class));
                    mContext.sendBroadcast(registerIntent);

                    AuthenticateData data = intent.getParcelableExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA");
                    callback.onSuccess(data);
                } else {
                    getClass().getSimpleName();
                    // On failure, the reason is read as an int from the same extra key. It
                    // defaults to 1 when absent.
                    int reason = intent.getIntExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", 1);
                    callback.onFailure(reason);

                }
                context.unregisterReceiver(this);
                isAuthInProgress = false;
            }
        };

        IntentFilter actionFilter = new IntentFilter("com.lorvivel.android.SDK_PHONE_BASED_AUTHENTICATE_SUCCESSFUL");
        actionFilter.addAction("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
        // this app's own screens send the result; only the companion app's screen sends it from another app
        boolean shownByCompanion = request.getType() != null && !request.getType().equals(BaseAuthenticationRequest.AuthenticationType.LightAuthenticationUi)
                && Utils.isPackageInstalled("com.lorvivel.weave", mContext);
        // On releases before API 33 the export flag cannot be passed, so the two-argument register
        // call is used.
        if (Build.VERSION.SDK_INT >= 33 && !shownByCompanion) {
            mContext.registerReceiver(authResultReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(authResultReceiver, actionFilter);
        }

        Intent lorvivelIntent;

        // A null type or LightAuthenticationUi opens this app's light screen. Any other type opens
        // the companion app's AppAuthenticationActivity when that package is installed, otherwise
        // the local AppAuthenticationActivity marked with FROM_SDK.
        if (request.getType() == null || request.getType().equals(BaseAuthenticationRequest.AuthenticationType.LightAuthenticationUi)) {
            lorvivelIntent = new Intent(getContext(), AppAuthenticationLightActivity.class);
        } else {
            if (Utils.isPackageInstalled("com.lorvivel.weave", mContext)) {
                lorvivelIntent = new Intent();
                lorvivelIntent.setComponent(new ComponentName(SDKUtils.getLorvivelPackage(), AppAuthenticationActivity.class.getName()));
            } else {
                // Without a context the attempt fails with code 1 and returns false, after the
                // result receiver has already been registered.
                if (getContext() == null) {
                    getClass().getSimpleName();
                    callback.onFailure(1);
                    return false;
                }

                lorvivelIntent = new Intent(getContext(), AppAuthenticationActivity.class);
                lorvivelIntent.putExtra("com.lorvivel.android.FROM_SDK", true);
                SharedInstance.getInstance();
                getMethodName();
                SharedInstance.getInstance();
            }
        }

        String externalId = request.getExternalId();

        // The launched screen receives this app's hash key (staging or production, per
        // LorvivelEndpoints.isStaging), the app id and secret, the phone number, and the external
        // id when it is non-empty.
        lorvivelIntent.putExtra("com.lorvivel.android.EXTRA_APP_HASH_KEY", Utils.getHashKeyForApp(mContext, mContext.getPackageName(), LorvivelEndpoints.isStaging));
        lorvivelIntent.putExtra("com.lorvivel.android.EXTRA_APP_ID", request.getAppId());
        lorvivelIntent.putExtra("com.lorvivel.android.EXTRA_APP_SECRET", request.getAppSecret());

        if (!TextUtils.isEmpty(externalId)) {
            lorvivelIntent.putExtra("com.lorvivel.android.EXTRA_EXTERNAL_ID", externalId);
        }

        lorvivelIntent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", request.getPhone());
        HashMap<String, String> metaData = request.getMetaData();
        // Each metadata entry becomes an extra named with the prefix plus the upper-cased key. For
        // example, key "lang" becomes "com.lorvivel.android.EXTRA_LANG". A null or empty map adds
        // nothing.
        if (metaData != null && metaData.size() > 0) {
            for (String key : metaData.keySet()) {
                lorvivelIntent.putExtra("com.lorvivel.android.EXTRA_" + key.toUpperCase(), metaData.get(key));
            }
        }
        // mContext is an application context, and starting an Activity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        lorvivelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(lorvivelIntent);

        return true;
    }

    /**
     * @param activity
     * @param projectId
     */
    @Deprecated
    public void registerPushServerApiKey(Activity activity, String projectId) {
        // Registers through GoogleCloudMessaging using the given sender (project) id.
        GcmRegistrar registrar = new GcmRegistrar();
        registrar.gcm = GoogleCloudMessaging.getInstance(activity);
        registrar.registerWithSender(activity, projectId);
    }

    /**
     * @param activity
     * @param token
     */
    @Deprecated
    public void registerFirebaseToken(Activity activity, String token) {
        GcmRegistrar registrar = new GcmRegistrar();

        // An empty token is ignored. Otherwise it is registered with an empty sender id.
        registrar.registrationId = token;
        if (TextUtils.isEmpty(registrar.registrationId)) {
            registrar.getClass().getSimpleName();
        } else {
            registrar.registerWithSender(activity, "");
        }
    }

    /**
     * Passes the Firebase token of the app to Lorvivel.
     *
     * @param userToken - the firebase token of the app
     */
    public void registerFirebaseToken(String userToken) {
        GcmRegistrar registrar = new GcmRegistrar();
        // The token is registered with the application context, so no Activity is needed.
        registrar.register(mContext.getApplicationContext(), userToken);
    }

    /**
     * Revokes the app's permissions for the user without prompting.
     * Handler.Callback.handleMessage(Message msg) gets msg.arg1==1 once the request has completed.
     *
     * @param handler - Handler.Callback implementation to observe the operation result.
     */
    public void forgetMe(final Handler.Callback handler) {
        // Revokes without a prompt. The handler later gets arg1 == 1.
        forgetMe(null, false, handler);
    }

    /**
     * Revokes the app's permissions for the user, optionally asking the user first.
     * Handler.Callback.handleMessage(Message msg) gets msg.arg1==1 once the request has completed,
     * msg.arg1==0 if the user cancelled the prompt.
     *
     * @param activity   - should be set if promptUser = true
     * @param promptUser
     * @param listener   - Handler.Callback implementation to observe the operation result.
     */
    public void forgetMe(final Activity activity, boolean promptUser, final Handler.Callback listener) {
        // Without an active session, or with promptUser set but no activity, the method returns
        // without calling the listener.
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }

        if (promptUser && activity == null) {
            getClass().getSimpleName();
            return;
        }

        SharedInstance.getInstance();

        getMethodName();

        // Without a prompt, permissions are revoked and Placer is deactivated if it is active.
        // Unlike the confirm button below, this path neither stops CommandService nor sets the
        // auth state.
        if (!promptUser) {
            revokePermissions(listener);

            try {
                // Class.forName guards the Placer calls, so apps that do not bundle that library
                // skip the deactivation.
                Class.forName("com.placer.client.Placer");
                if (Placer.isActive(mContext)) {
                    Placer.deactivate(mContext);
                }
            } catch (ClassNotFoundException e) {
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);

        builder.setTitle(mContext.getString(R.string.lorvivel_sdk_forget_me_title));
        builder.setMessage(mContext.getString(R.string.lorvivel_sdk_forget_me_text));

        // Confirming revokes permissions, stops CommandService, moves the auth state to
        // NotAuthenticated and deactivates Placer. The listener gets arg1 == 1 through
        // revokePermissions.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedInstance.getInstance();
                Context context = mContext;

                revokePermissions(listener);
                Intent lorvivelIntent = new Intent(mContext, CommandService.class);
                mContext.stopService(lorvivelIntent);

                if (mAuthManager != null) {
                    mAuthManager.onStateChanged(AuthenticationState.NotAuthenticated);
                }

                try {
                    Class.forName("com.placer.client.Placer");
                    if (Placer.isActive(mContext)) {
                        Placer.deactivate(mContext);
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // dialog.cancel() triggers the OnCancelListener below, so the No button, Back and
                // an outside touch all report arg1 == 0.
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    Message response = new Message();
                    response.arg1 = 0;
                    listener.handleMessage(response);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This interface can be use to retrieve all the subscription of your application(appUid)
     *
     * @param callbacks
     */
    public void getSubscriptions(final GetSubscriptionsCallbacks callbacks) {
        // Without an active session the method returns and the callbacks are not called.
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }

        try {
            SharedInstance.getInstance();
            getMethodName();

            GetSubscriptionsRequestExecutor getSubscriptionsRequestExecutor = new GetSubscriptionsRequestExecutor(getContext());
            // Results come through a Stub that reposts them to the main looper. If this call
            // throws, failure code 4 is posted on the main thread instead.
            getSubscriptionsRequestExecutor.getSubscriptions(createGetSubscriptionsCallbackStub(callbacks), getAppUid());
        } catch (Exception e) {
            e.printStackTrace();
            if (callbacks != null) {
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(new Bundle(), 4);
                    }
                });
            }
        }
    }

    /**
     * @param eventName
     * @param identifier
     * @param needToCollectAndProcessSamples
     * @param callback
     * @deprecated use {@link #subscribeToEvent(String, String, SubscriptionRequestCallbacks)} instead, if you need to apply webhook for your app use {@link #subscribeToEvent(String, String, String, SubscriptionRequestCallbacks)} instead.
     */
    @Deprecated
    public void subscribeToEvent(String eventName, String identifier, boolean needToCollectAndProcessSamples, SubscriptionRequestCallbacks callback) {
        // The boolean is ignored. This is a plain push subscription.
        subscribeToEvent(eventName, identifier, callback);
    }

    /**
     * Subscribes to a Lorvivel event using push notifications.
     *
     * @param eventName  the name of the event
     * @param identifier the subscription identifier, the event name is used when empty
     * @param callback   gets the result of the request
     */
    public void subscribeToEvent(String eventName, String identifier, SubscriptionRequestCallbacks callback) {
        // Push delivery, so no webhook id is needed.
        subscribeToEvent(eventName, identifier, SubscriptionMethod.PUSH, null, callback);
    }

    /**
     * Subscribes to a Lorvivel event using a webhook.
     *
     * @param eventName  the name of the event
     * @param identifier the subscription identifier, the event name is used when empty
     * @param webhookId  the id of the webhook registered for the app
     * @param callback   gets the result of the request
     */
    public void subscribeToEvent(String eventName, String identifier, String webhookId, SubscriptionRequestCallbacks callback) {
        // Webhook delivery. subscribeAux fails with 18 when webhookId is empty.
        subscribeToEvent(eventName, identifier, SubscriptionMethod.WEBHOOK, webhookId, callback);
    }

    /**
     * Subscribes to a Lorvivel event with the given method: push, webhook or both.
     *
     * @param eventName  the name of the event
     * @param identifier the subscription identifier, the event name is used when empty
     * @param method     push, webhook or both (ALL)
     * @param webhookId  the id of the webhook registered for the app, needed for WEBHOOK and ALL
     * @param callback   gets the result of the request
     */
    public void subscribeToEvent(String eventName, String identifier, SubscriptionMethod method, String webhookId, SubscriptionRequestCallbacks callback) {
        // On this path the callback is called without a null check, so it must not be null. Code 7
        // comes with the message under the "result" key.
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            Bundle res = new Bundle();
            res.putString("result", new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.").toString());
            callback.onFailure(eventName, res, 7);
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }
        subscribeAux(eventName, identifier, callback, webhookId, method, true);
    }

    /**
     * Removes the subscription to an event.
     *
     * @param eventName  the name of the event
     * @param identifier the subscription identifier, the event name is used when empty
     * @param needToCollectAndProcessSamples
     * @param callback   gets the result of the request
     */
    public void removeSubscription(String eventName, String identifier, boolean needToCollectAndProcessSamples, SubscriptionRequestCallbacks callback) {
        // The boolean is ignored.
        removeSubscription(eventName, identifier, callback);
    }

    /**
     * Removes the subscription to an event.
     *
     * @param eventName  the name of the event
     * @param identifier the subscription identifier, the event name is used when empty
     * @param callback   gets the result of the request
     */
    public void removeSubscription(String eventName, String identifier, SubscriptionRequestCallbacks callback) {
        // Here a null callback is tolerated. The 5-argument subscribeAux picks PUSH because the
        // webhook id is null, and subscribe=false sends the unregister action.
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            Bundle res = new Bundle();
            res.putString("result", new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.").toString());
            if (callback != null) {
                callback.onFailure(eventName, res, 7);
            }
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }
        subscribeAux(eventName, identifier, callback, null, false);
    }

    /**
     * This method give you ability to check if a subscription should be applied
     *
     * @param eventName - The event name you want to check
     * @return <b>true</b> if you should subscribe, else return <b>false</b>
     */
    public boolean shouldSubscribeToEvent(String eventName) {
        // True only when the name exists in the locally cached event definition table. An empty
        // name, no session, or an unknown event gives false.
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return false;
        }

        if (TextUtils.isEmpty(eventName)) {
            return false;
        }

        EventDefinitionTableHandler.getInstance();
        final EventDefinition definition = EventDefinitionTableHandler.getDefinitionByName(mContext, eventName);

        return definition != null;
    }

    /**
     * this methods use to get all the permissions which are needed to be added to the mainfest of your app.
     */
    public void getAppPermissions(GetPermissionsRequestCallbacks callback) {
        SharedInstance.getInstance();
        // The app uid is sent. The callback gets the permission list.
        new GetPermissionsRequestExecutor(getContext()).getPermissions(getAppUid(), callback);
    }

    /**
     * this methods takes {@link ArrayList<Permission>} you have received from <b>getAppPermissions</b>
     * and return ArrayList of {@link Permission} where each Permission will be enabled or not
     *
     * @param myPermissions - the permissions you have received from <b>getAppPermissions</b>
     * @return - ArrayList of {@link Permission} where each Permission will be enabled or not
     */
    public ArrayList<Permission> getPermissionStatus(ArrayList<Permission> myPermissions) {
        SharedInstance.getInstance();
        // Returns the given permissions marked by PermissionStateChecker with whether each is
        // active.
        return new PermissionStateChecker(getContext()).markActivePermissions(myPermissions);
    }

    public void enableLogFile(boolean enable) {
    }

    /**
     * @param enable
     */
    @Deprecated
    public void enableAutomaticallySyncLogs(boolean enable) {
        boolean wasEnabled = UserSession.getInstance(mContext).getShouldSendBackgroundLog();
        // cancelSendLogs and scheduleSendLogs act only while the switch is on.
        if (wasEnabled && !enable) {
            com.lorvivel.core.ServiceScheduler.getInstance().cancelSendLogs(mContext);
        }
        UserSession.getInstance(mContext).setShouldSendBackgroundLog(enable);
        if (!wasEnabled && enable) {
            com.lorvivel.core.ServiceScheduler.getInstance().scheduleSendLogs(mContext);
        }

        SharedInstance.getInstance();
        getMethodName();
    }

    /**
     * Lets Lorvivel handle both the permissions and the sensors state, see
     * {@link #enableLorvivelHandlePermissions(boolean)} and {@link #enableLorvivelHandleSensorsState(boolean)}.
     *
     * @param enableLorvivelHandling
     */
    public void enableLorvivelHandingStateAlertMessages(boolean enableLorvivelHandling) {
        // Sets both session flags to the same value.
        enableLorvivelHandlePermissions(enableLorvivelHandling);
        enableLorvivelHandleSensorsState(enableLorvivelHandling);

        SharedInstance.getInstance();
        getMethodName();
    }

    /**
     * Lets Lorvivel handle the permissions it needs.
     *
     * @param enableLorvivelHandling
     */
    public void enableLorvivelHandlePermissions(boolean enableLorvivelHandling) {
        // Stored in UserSession as whether the service handles permission state alerts.
        UserSession.getInstance(mContext).setLorvivelHandlesStateAlert(enableLorvivelHandling);

        SharedInstance.getInstance();
        getMethodName();
    }

    /**
     * Lets Lorvivel handle the sensors state.
     *
     * @param enableLorvivelHandling
     */
    public void enableLorvivelHandleSensorsState(boolean enableLorvivelHandling) {
        // Stored in UserSession as whether the service handles sensor state alerts.
        UserSession.getInstance(mContext).setSensorStateAlert(enableLorvivelHandling);

        SharedInstance.getInstance();
        getMethodName();
    }

    /**
     * Sets whether the pedometer with high battery usage is used.
     *
     * @param enable
     */
    public void enablePedometerWithHighBatteryUsage(boolean enable) {
        // Stored in UserSession as whether the custom pedometer is used.
        UserSession.getInstance(mContext).setShouldUseCustomPedometer(enable);

        SharedInstance.getInstance();
        getMethodName();
    }

    public String getSdkVersion() {
        SharedInstance.getInstance();
        // A fixed string. Nothing is looked up at run time.
        return "5.3.1.4(MDX)";
    }

    @Deprecated
    public boolean isMissingDataForEvent(String eventName) {
        // Always false.
        return false;
    }

    @Deprecated
    public boolean getMissingDataForEvent(String eventName, PickerCallback callback) {
        // Always false. The callback is never called.
        return false;
    }

    /**
     * Returns null, not an empty list, when there is no session. Otherwise it scans local nodes of
     * type "location" and keeps those whose labels match, each as a PlaceNode with address, id and
     * creation time.
     */
    public ArrayList<PlaceNode> getUserPlaceByLabelType(String label) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return null;
        }

        ArrayList<PlaceNode> places = new ArrayList<>();

        NodeTableHandler.getInstance(mContext);
        ArrayList<Node2> nodes = NodeTableHandler.findByNodeType(mContext, "location");
        for (Node2 node : nodes) {
            Node2 unique;
            if ((unique = node).hasLabel(label)) {
                places.add(new PlaceNode(unique.address, unique.lorvivelId, unique.createdAt));
            }
        }

        return places;
    }

    /**
     * this method brings the list of lorvivel devices of the user
     *
     * @param callback
     * @return true if method can be initiated and false otherwise;
     */
    public boolean getKnownDevices(DevicesRequestCallback callback) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return false;
        }

        SharedInstance.getInstance();
        getMethodName();
        DevicesRequestExecutor devicesRequestExecutor = new DevicesRequestExecutor();
        Context context = mContext;
        String appUid = getAppUid();
        if (!NetworkUtils.isNetworkAvailable2(context)) {
            callback.onFailure(3);
        } else {
            new DevicesRequest(new RequestParams(context, appUid, LorvivelEndpoints.getAuthUrl(context), 0,
                    new DevicesFetcherCallback(devicesRequestExecutor, context, callback))).enqueue();
        }
        return true;
    }

    /**
     * this method brings the list of lorvivel capabilities
     *
     * @return the capabilities, or null if the user isn't logged in
     */
    public ArrayList<Capability> getKnownCapabilities() {
        // Read from the local capabilities table. Null is returned when there is no session.
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return null;
        }

        SharedInstance.getInstance();
        getMethodName();
        CapabilitiesTableHandler.getInstance();
        return CapabilitiesTableHandler.getAll(mContext);
    }

    /**
     * Check if user has a device with provided capability, you can use this method to
     * define whether app features should be used or not.
     *
     * @param capability
     * @return true - user has the current capability;
     * false -  argument is empty, user isn't logged in or no device has it
     */
    public boolean hasDeviceWithCapability(final String capability) {
        // Scans local "device" nodes. Each node with a non-empty name is looked up by that name,
        // and its capabilities are compared ignoring case, so "Sleep" matches "sleep". Nameless or
        // unknown devices add nothing. The first match returns true.
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return false;
        }

        if (TextUtils.isEmpty(capability)) {
            getClass().getSimpleName();
            return false;
        }

        SharedInstance.getInstance();
        getMethodName();

        NodeTableHandler.getInstance(mContext);
        ArrayList<Node2> types = NodeTableHandler.findByNodeType(mContext, "device");
        for (int i = 0; i < types.size(); i++) {
            Node2 item = types.get(i);
            DeviceTableHandler.getInstance();
            ArrayList<Capability> capabilities = new ArrayList<>();
            Device device;
            if (!TextUtils.isEmpty(item.name) && (device = DeviceTableHandler.getDeviceByName(mContext, item.name)) != null) {
                capabilities = device.getCapabilities();
            }
            for (int j = 0; j < capabilities.size(); j++) {
                Capability discoveredCapability = capabilities.get(j);
                if (capability.equalsIgnoreCase(discoveredCapability.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the device picker, the result will be published in your registered {@link PickerCallback}
     *
     * @param callback
     * @return true if opening picker succeeded false otherwise
     */
    public boolean addDevice(PickerCallback callback) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return false;
        }

        SharedInstance.getInstance();
        // The result receiver is registered before the pickers start, so the result broadcast is
        // not missed.
        setBroadcastForPicker(callback);
        PickersLauncher.getInstance();
        PickersLauncher.startPickers(mContext, Consts.PickersSelection.Services.ordinal(), Consts.PickersCookie.None, new IntentParams(getAppUid()));
        return true;
    }

    /**
     * Opens the device picker for devices with the given capabilities.
     *
     * @param callback
     * @return true if opening picker succeeded false otherwise
     */
    public boolean addDevice(ArrayList<String> deviceCapabilities, PickerCallback callback) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return false;
        }

        // A null or empty list returns false without opening anything.
        if (deviceCapabilities == null || deviceCapabilities.isEmpty()) {
            getClass().getSimpleName();
            return false;
        }

        // Sorts the caller's list in place before it is handed to the picker parameters, so the
        // caller sees the reordered list.
        Collections.sort(deviceCapabilities);
        TextUtils.join(", ", deviceCapabilities);
        SharedInstance.getInstance();
        setBroadcastForPicker(callback);
        PickersLauncher.getInstance();
        PickersLauncher.startPickers(mContext, Consts.PickersSelection.Services.ordinal(), Consts.PickersCookie.None, new CapabilitiesParams(getAppUid(), deviceCapabilities));
        return true;
    }

    /**
     * Opens the device picker for a known device, by the device name.
     *
     * @param deviceName
     * @return true if opening picker succeeded false otherwise
     */
    public boolean addDevice(String deviceName, PickerCallback callback) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return false;
        }

        if (TextUtils.isEmpty(deviceName)) {
            getClass().getSimpleName();
            return false;
        }

        DeviceTableHandler.getInstance();
        // The device has to be in the local device table. Otherwise false is returned and no
        // picker opens.
        final Device device = DeviceTableHandler.getDeviceByName(mContext, deviceName);
        if (device == null) {
            getClass().getSimpleName();
            new StringBuilder().append(deviceName).append(" isn't a known device, you can use getKnownDevices method in order to receive devices' list.");
            return false;
        }

        SharedInstance.getInstance();
        getClass().getSimpleName();
        setBroadcastForPicker(callback);
        PickersLauncher.getInstance();
        PickersLauncher.startPickers(mContext, Consts.PickersSelection.Services.ordinal(), Consts.PickersCookie.None, new DeviceNameParams(getAppUid(), deviceName));
        return true;
    }

    @Deprecated
    public boolean addPlace(final String label, final double latitude, final double longitude, final String formattedAddress, final String placeName, final AddPlaceCallback callback) {
        // Adapts the old callback. The failure reason and description are dropped, and true is
        // returned even when validation fails.
        addPlace(label, latitude, longitude, formattedAddress, placeName, new AddPlaceListener() {

            @Override
            public void onSuccess(PlaceNode node) {
                if (callback != null) {
                    callback.onSuccess(node);
                }
            }

            @Override
            public void onFailure(int reason, String description) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
        return true;
    }

    /**
     * Adds a place with the given label. When latitude and longitude are both 0 the last known location is used.
     *
     * @param label
     * @param latitude
     * @param longitude
     * @param formattedAddress
     * @param placeName
     * @param listener
     * @return returns true if the value that was provided is valid, it doesn't guarantee that the value
     * was accepted, to make sure the place has added use listener.
     */
    public boolean addPlace(final String label, double latitude, double longitude, final String formattedAddress, final String placeName, final AddPlaceListener listener) {
        // Checks run in order: session (24), network (3), label (20), current location when both
        // coordinates are 0 (21), latitude (22), longitude (23). Each failure returns false and
        // informs a non-null listener.
        if (!EventBroadcasts.hasActiveSession(mContext)) {

            String error = new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated, will not add place.").toString();
            getClass().getSimpleName();
            if (listener != null) {
                listener.onFailure(24, error);
            }
            return false;
        }

        if (!NetworkUtils.isNetworkAvailable2(getContext())) {

            if (listener != null) {
                listener.onFailure(3, "No internet connection");
            }
            return false;
        }

        ((LabelTableHandler.Holder) null).getInstance();
        final NamedLocation namedLocation;
        // The label is lower-cased before the lookup, so "Home" and "home" resolve to the same
        // label. A null label is looked up as null.
        if ((namedLocation = LabelTableHandler.findByValue(mContext, label == null ? null : label.toLowerCase())) == null) {

            String error = new StringBuilder("The label provided( ").append(label).append(") isn't a valid Lorvivel label. Check out : https://dev.theneura.com/docs/api/labels ->  are you sure the label is in that list?").toString();
            getClass().getSimpleName();
            if (listener != null) {
                listener.onFailure(20, error);
            }
            return false;
        }

        // Only an exact 0/0 pair triggers the fallback. It uses the most accurate last known fix
        // from getLastKnownLocation.
        if (latitude == 0 && longitude == 0) {

            Location lastLocation = getLastKnownLocation();
            if (lastLocation == null) {

                getClass().getSimpleName();
                String error = "latitude and longitude are both 0, so Lorvivel wants to look for your user's current location, but the last known location is not available";
                if (listener != null) {
                    listener.onFailure(21, error);
                }
                return false;
            }

            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        // Precision is tested before range. For example, 32.0853 becomes "32.0853", only 4
        // fractional digits, so it fails with 22. 32.085300 prints the same way, so trailing zeros
        // never help. 32.085312 passes and is then range checked.
        if (isValidCoordinate(latitude) && !(latitude > 90) && !(latitude < -90)) {

            if (isValidCoordinate(longitude) && !(longitude > 180) && !(longitude < -180)) {

                SharedInstance.getInstance();
                getMethodName();

                final double finalLatitude = latitude;
                final double finalLongitude = longitude;

                Context applicationContext = mContext;
                // A non-empty place name is trimmed. Null or empty is passed on unchanged.
                final String strippedPlaceName = (TextUtils.isEmpty(placeName) ? placeName : placeName.trim());
                final AddPlaceListener finalListener = listener;
                final double finalLatitude1 = finalLatitude;
                final double finalLongitude1 = finalLongitude;
                final NamedLocation finalNamedLocation = namedLocation;

                Place place = new Place();
                place.lat = finalLatitude1;
                place.lon = finalLongitude1;
                place.customName = strippedPlaceName;
                place.formattedAddress = formattedAddress;
                // The place node is built from the coordinates, name and address. Its label list
                // holds only the matched label.
                Node2 node2 = EventBroadcasts.createPlaceItem(place, true);
                ArrayList<NamedLocation> labels = new ArrayList<>();
                labels.add(finalNamedLocation);
                node2.labels = labels;

                // Saving runs on a new plain Thread, so addPlace returns before the listener hears
                // the outcome.
                Thread thread = new Thread(new AddPlaceRunnable(applicationContext, node2, finalNamedLocation, labels, finalListener));
                thread.start();

                return true;
            } else {
                String error = "Longitude should have at least 6 digits after decimal point, or between [-180,180]. Can't add this location. http://gis.stackexchange.com/a/8674";
                getClass().getSimpleName();
                if (listener != null) {
                    listener.onFailure(23, error);
                }
                return false;
            }
        } else {
            String error = "Latitude should have at least 6 digits after decimal point, or between [-90,90]. Can't add this location. http://gis.stackexchange.com/a/8674";
            getClass().getSimpleName();
            if (listener != null) {
                listener.onFailure(22, error);
            }
            return false;
        }
    }

    public void getUserDetails(UserDetailsCallbacks callbacks) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }
        SharedInstance.getInstance();
        getMethodName();
        GetUserDetailsRequestExecutor getUserDetailsRequestExecutor = new GetUserDetailsRequestExecutor(getContext());
        String appUid = getAppUid();
        // With no network, code 3 is reported through callbacks, which must not be null.
        if (!NetworkUtils.isNetworkAvailable2(getUserDetailsRequestExecutor.context)) {
            callbacks.onFailure(new Bundle(), 3);
            return;
        }
        new UserRequest(new RequestParams(getUserDetailsRequestExecutor.context, appUid,
                LorvivelEndpoints.getAuthUrl(getUserDetailsRequestExecutor.context), 0,
                new UserDetailsFetcherCallback(getUserDetailsRequestExecutor, callbacks))).enqueue();
    }

    /**
     * this method brings the user's phoneNumber (the phone number he used to register with lorvivel)
     *
     * @param callbacks
     */

    public void getUserPhone(UserPhoneCallbacks callbacks) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }
        SharedInstance.getInstance();
        getMethodName();
        GetUserPhoneRequestExecutor getUserPhoneRequestExecutor = new GetUserPhoneRequestExecutor(getContext());
        String appUid = getAppUid();
        // Same flow as getUserDetails. Code 3 is reported when offline, otherwise the request is
        // queued.
        if (!NetworkUtils.isNetworkAvailable2(getUserPhoneRequestExecutor.context)) {
            callbacks.onFailure(new Bundle(), 3);
            return;
        }
        new PhoneRequest(new RequestParams(getUserPhoneRequestExecutor.context, appUid,
                LorvivelEndpoints.getAuthUrl(getUserPhoneRequestExecutor.context), 0,
                new UserPhoneFetcherCallback(getUserPhoneRequestExecutor, callbacks))).enqueue();
    }

    public void getUserSituation(SituationCallbacks callbacks, long requestedSituationTimestamp) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }

        // A timestamp of zero or less is dropped with no callback.
        if (requestedSituationTimestamp <= 0) {
            getClass().getSimpleName();
            return;
        }

        SharedInstance.getInstance();
        getMethodName();
        GetSituationRequestExecutor getSituationRequestExecutor = new GetSituationRequestExecutor(getContext());
        // Milliseconds are converted to seconds by integer division. For example, 1700000000123
        // becomes 1700000000.
        TimestampValue timestampValue = new TimestampValue(requestedSituationTimestamp / 1000);
        String appUid = getAppUid();
        if (!NetworkUtils.isNetworkAvailable2(getSituationRequestExecutor.context)) {
            callbacks.onFailure(new Bundle(), 3);
            return;
        }
        // Timestamps are synced with the server first when needed, then the situation request is
        // queued.
        TimestampPrefs.syncWithServerIfNecessary(getSituationRequestExecutor.context, true, SyncSource.ApiServices, null);
        new SituationsRequest(new RequestParams(getSituationRequestExecutor.context, appUid,
                LorvivelEndpoints.getAuthUrl(getSituationRequestExecutor.context), 0,
                new UserSituationFetcherCallback(getSituationRequestExecutor, callbacks)), timestampValue).enqueue();
    }

    /**
     * Returns the user's access token for Lorvivel cloud ( if needed )
     *
     * @return the access token if App is authenticated otherwise returns null
     */
    public String getUserAccessToken() {

        if (!EventBroadcasts.hasActiveSession(mContext)) {

            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return null;
        }

        // Returns the value stored in UserSession under the app uid as key, not the session access
        // token. An empty uid gives null.
        if (!TextUtils.isEmpty(getAppUid())) {
            return UserSession.getInstance(mContext).getStoredValue(getAppUid());
        }

        return null;
    }

    /**
     * Requests the daily summary of the given date (in milliseconds), sent in the format <b>'yyyy-MM-dd'</b>.
     *
     * @param dateForRequest
     */
    public void getDailySummary(long dateForRequest, final DailySummaryCallbacks callbacks) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }
        SharedInstance.getInstance();
        getMethodName();

        DailySummaryRequestExecutor dailySummaryRequestExecutor = new DailySummaryRequestExecutor(getContext());
        String appUid = getAppUid();
        if (!NetworkUtils.isNetworkAvailable2(dailySummaryRequestExecutor.context)) {
            callbacks.onFailure(new Bundle(), 3);
            return;
        }
        // After a sync if needed, the millisecond date is formatted as yyyy-MM-dd by DateUtils and
        // sent as the day to summarize.
        TimestampPrefs.syncWithServerIfNecessary(dailySummaryRequestExecutor.context, true, SyncSource.ApiServices, null);
        new DailySummaryRequest(new RequestParams(dailySummaryRequestExecutor.context, appUid,
                LorvivelEndpoints.getAuthUrl(dailySummaryRequestExecutor.context), 0,
                new DailySummaryFetcherCallback(dailySummaryRequestExecutor, callbacks)),
                DateUtils.formatWithPattern(dateForRequest, "yyyy-MM-dd")).enqueue();
    }

    /**
     * Requests the sleep profile between two dates (in milliseconds), both sent in the format <b>'yyyy-MM-dd'</b>.
     *
     * @param firstDateToGet
     * @param lastDateToGet
     * @param callbacks
     */
    public void getSleepProfile(long firstDateToGet, long lastDateToGet, final SleepProfileCallbacks callbacks) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }

        SharedInstance.getInstance();
        getMethodName();
        GetSleepProfileRequestExecutor getSleepProfileRequestExecutor = new GetSleepProfileRequestExecutor(getContext());
        String appUid = getAppUid();
        if (!NetworkUtils.isNetworkAvailable2(getSleepProfileRequestExecutor.context)) {
            callbacks.onFailure(new Bundle(), 3);
            return;
        }
        // Both bounds are formatted as yyyy-MM-dd. Their order is passed to the server as given.
        TimestampPrefs.syncWithServerIfNecessary(getSleepProfileRequestExecutor.context, true, SyncSource.ApiServices, null);
        new SleepRequest(new RequestParams(getSleepProfileRequestExecutor.context, appUid,
                LorvivelEndpoints.getAuthUrl(getSleepProfileRequestExecutor.context), 0,
                new SleepProfileFetcherCallback(getSleepProfileRequestExecutor, callbacks)),
                DateUtils.formatWithPattern(firstDateToGet, "yyyy-MM-dd"),
                DateUtils.formatWithPattern(lastDateToGet, "yyyy-MM-dd")).enqueue();
    }

    @Deprecated
    public boolean simulateAnEvent() {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return false;
        }
        SharedInstance.getInstance();
        getMethodName();
        Intent intent = new Intent(mContext, EventSimulationActivity.class);
        // NO_HISTORY removes the simulation screen from the back stack once the user leaves it.
        // NEW_TASK is needed because mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        mContext.startActivity(intent);
        return true;
    }

    /**
     * Posts a test event with the given name.
     *
     * @param eventName
     * @param callback
     */

    public void simulateAnEvent(String eventName, SimulateEventCallBack callback) {
        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            String message = "User must be logged in before trying to simulate an event";
            // Without a session the callback gets a fixed message and nothing is sent.
            callback.onFailure(eventName, message);
            return;
        }

        // Both timestamps are the current time in whole seconds. They become the body's timestamp
        // and detectionTimestamp fields.
        SimulateEventRequest eventRequest = new SimulateEventRequest(System.currentTimeMillis() / 1000,
                System.currentTimeMillis() / 1000, eventName, callback);

        Context context = mContext;
        if (EventBroadcasts.hasActiveSession(context)) {
            // The body is posted to the events path under the auth base URL, with empty metadata
            // and test set to true.
            String url = LorvivelEndpoints.getAuthUrl(context) + "api/events";
            JSONObject body = new JSONObject();
            try {
                body.put("metadata", new JSONObject());
                body.put("timestamp", eventRequest.eventTime);
                body.put("detectionTimestamp", eventRequest.delaySeconds);
                body.put("name", eventRequest.eventName);
                body.put("test", true);
            } catch (Exception e) {
                // A failure while building the JSON is only printed, and the request is still sent
                // with whatever fields were added.
                e.printStackTrace();
            }
            Logger.getInstance(context.getApplicationContext()).writeLog("Info",
                    new StringBuilder("PostEventCommand: ").append(eventRequest.eventName).append(" ")
                            .append(eventRequest.eventTime).toString(), null);
            // Success and failure are handled by SimulatedEventPostCallback and
            // SimulatedEventFailCallback, which receive the caller's callback through
            // eventRequest.
            SimulatedEventPostCallback postCallback = new SimulatedEventPostCallback(eventRequest, context, url);
            SimulatedEventFailCallback failCallback = new SimulatedEventFailCallback(eventRequest);
            VolleyRequestBuilder.Builder2 requestBuilder = new VolleyRequestBuilder.Builder2(url, 1);
            requestBuilder.withBody(body).withSuccessListener(postCallback).withErrorListener(failCallback);
            NetworkRequestWrapper.enqueue(context.getApplicationContext(), requestBuilder.build());
        }
    }

    public void sendFeedbackOnEvent(String lorvivelEventId, boolean isFeedbackPositive) {

        // An empty id is checked before the session. Both checks return without any callback.
        if (TextUtils.isEmpty(lorvivelEventId)) {
            getClass().getSimpleName();
            new StringBuilder("lorvivelId is empty,").append(getMethodName()).append(" can't be initiated.");
            return;
        }

        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            return;
        }

        SharedInstance.getInstance();
        getMethodName();

        // The outcome is only logged. The caller receives no result.
        RequestParams requestParams = new RequestParams(mContext, LorvivelEndpoints.getAuthUrl(mContext),
                1, new RequestCallback() {
            @Override
            public void onResultSuccess(BaseResponseData successData, Object extraData) {
                Logger.log(mContext, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                        "LorvivelApiClient", "sendFeedbackOnEvent()", "SUCCESS");
            }

            @Override
            public void onResultError(String errorMessage, Object errorData) {
                Logger.log(mContext, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                        "LorvivelApiClient", "sendFeedbackOnEvent()", "FAILED: " + errorMessage);
                getClass().getSimpleName();
            }
        });

        EventFeedbackRequest eventFeedbackRequest = new EventFeedbackRequest(requestParams, lorvivelEventId, isFeedbackPositive);
        eventFeedbackRequest.enqueue();
    }

    /**
     * Send feedback regarding an event represented by the event id.
     *
     * @param context
     * @param lorvivelEventId
     */
    public static void sendFeedbackOnEvent(final Context context, String lorvivelEventId) {
        // A null context, empty id or missing session returns silently.
        if (context == null) {
            LorvivelApiClient.class.getSimpleName();
            return;
        }

        if (TextUtils.isEmpty(lorvivelEventId)) {
            context.getClass().getSimpleName();
            return;
        }

        if (!EventBroadcasts.hasActiveSession(context)) {
            context.getClass().getSimpleName();
            return;
        }

        RequestParams requestParams = new RequestParams(context, LorvivelEndpoints.getAuthUrl(context),
                1, new RequestCallback() {
                    @Override
                    public final void onResultSuccess(BaseResponseData successData, Object extraData) {
                        Logger.log(context, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                                "LorvivelApiClient", "sendFeedbackOnEvent()", "SUCCESS");
                    }

                    @Override
                    public final void onResultError(String errorMessage, Object errorData) {
                        Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                                "LorvivelApiClient", "sendFeedbackOnEvent()", "FAILED: " + errorMessage);
                        getClass().getSimpleName();
                    }
                });

        // Unlike the instance method, no positive/negative flag is passed.
        EventFeedbackRequest eventFeedbackRequest = new EventFeedbackRequest(requestParams, lorvivelEventId);
        eventFeedbackRequest.enqueue();
    }

    /**
     * This method returns a list containing events which are related to user location.
     *
     * @return a sorted list of the events whose predefined params contain a label
     */
    public ArrayList<String> getLocationBasedEvents() {
        ArrayList<String> result = new ArrayList<>();

        if (!EventBroadcasts.hasActiveSession(mContext)) {
            getClass().getSimpleName();
            new StringBuilder("User isn't logged in, ").append(getMethodName()).append(" can't be initiated.");
            // Returns an empty list, not null, when there is no session.
            return result;
        }
        SharedInstance.getInstance();
        getMethodName();

        EventDefinitionTableHandler.getInstance();
        ArrayList<EventDefinition> definitions = EventDefinitionTableHandler.getAllDefinitions(mContext);
        for (int i = 0; i < definitions.size(); i++) {
            String eventName = definitions.get(i).getName();
            // An event counts as location based when getLabels finds at least one label in its
            // predefined params.
            if (!getLabels(eventName).isEmpty()) {
                result.add(definitions.get(i).getName());
            }
        }

        // Plain string order, with empty names placed last. For example, ["b", "", "a"] becomes
        // ["a", "b", ""].
        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (TextUtils.isEmpty(s1)) {
                    return 1;
                }
                if (TextUtils.isEmpty(s2)) {
                    return -1;
                }
                return s1.compareTo(s2);
            }
        });

        return result;
    }

    private void revokePermissions(final Handler.Callback listener) {
        // onResult ignores its boolean. Logout runs and arg1 == 1 is sent whether or not the
        // revoke request succeeded.
        BooleanResultCallback callback = new BooleanResultCallback() {
            @Override
            public void onResult(boolean result) {
                LorvivelController.getInstance();
                LorvivelController.logout2(getContext());
                if (listener != null) {
                    Message response = new Message();
                    response.arg1 = 1;
                    listener.handleMessage(response);
                }
            }
        };

        RevokePermissionsRequestExecutor revokePermissionsRequestExecutor = new RevokePermissionsRequestExecutor(getContext());
        String appUid = getAppUid();
        // The revoke request is built from the app uid and auth URL. PermissionsRevokerCallback
        // passes its outcome to the callback above.
        new AccessTokensRequest(new RequestParams(revokePermissionsRequestExecutor.context, appUid,
                LorvivelEndpoints.getAuthUrl(revokePermissionsRequestExecutor.context), 3,
                new PermissionsRevokerCallback(revokePermissionsRequestExecutor, callback))).enqueue();
    }

    private void subscribeAux(String eventName, String identifier, SubscriptionRequestCallbacks callback, String webhookId, boolean subscribe) {
        SubscriptionMethod method = SubscriptionMethod.PUSH;

        // A non-empty webhook id selects WEBHOOK, otherwise PUSH. ALL is never chosen here.
        if (!TextUtils.isEmpty(webhookId)) {
            method = SubscriptionMethod.WEBHOOK;
        }
        subscribeAux(eventName, identifier, callback, webhookId, method, subscribe);
    }

    private void subscribeAux(String eventName, String identifier, SubscriptionRequestCallbacks callback, String webhookId, SubscriptionMethod method, boolean subscribe) {

        // Unknown events are rejected with 11 only after the event table has been loaded. Before
        // that, any name goes on to the request.
        if (UserSession.getInstance(mContext).isEventTableInitialized() && !shouldSubscribeToEvent(eventName)) {
            getClass().getSimpleName();
            new StringBuilder("Event ").append(eventName).append(" isn't a valid Lorvivel event, can't subscribe to this event.");
            if (callback != null) {
                callback.onFailure(eventName, new Bundle(), 11);
            }
            return;
        }

        // WEBHOOK and ALL need a webhook id. Without one, 18 is reported, and the callback is
        // called without a null check on this path.
        if (TextUtils.isEmpty(webhookId) && (SubscriptionMethod.ALL.equals(method) || SubscriptionMethod.WEBHOOK.equals(method))) {
            Bundle res = new Bundle();
            res.putString("result", new StringBuilder("Invalid method - ").append(method.name()).append(", webhookId not defined").toString());
            callback.onFailure(eventName, res, 18);
            return;
        }

        String description = new StringBuilder("Sample usage description for ").append(eventName).toString();
        // An empty identifier falls back to the event name. For example, ("sleep", null)
        // subscribes with identifier "sleep".
        if (TextUtils.isEmpty(identifier)) {
            identifier = eventName;
        }

        // The subscribe flag selects the register or unregister action. The same builder serves
        // both subscribing and removal.
        SubscriptionRequest subscriptionRequest = new SubscriptionRequest.Builder(identifier, eventName,
                (subscribe ? "com.lorvivel.android.ACTION_REGISTER_EVENT" : "com.lorvivel.android.ACTION_UNREGISTER_EVENT"),
                description, method, webhookId, getAppUid()).build();

        try {
            SharedInstance.getInstance();

            SubscriptionRequestExecutor sub = new SubscriptionRequestExecutor(getContext());
            // A RemoteException from the executor is reported to a non-null callback as code 4 on
            // the main thread.
            sub.subscribe(subscriptionRequest, createRequestCallbackStub(callback));
        } catch (RemoteException e) {
            e.printStackTrace();
            if (callback != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(eventName, new Bundle(), 4);
                    }
                });
            }
        }
    }

    private com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub createRequestCallbackStub(final SubscriptionRequestCallbacks callbacks) {
        // Stub results may arrive off the main thread, so each one is reposted to the main looper
        // before the caller's callbacks run. Null callbacks are ignored.
        return new com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub() {
            @Override
            public void onSuccess(final String eventName, final Bundle resultData, final String identifier) throws RemoteException {
                if (callbacks != null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onSuccess(eventName, resultData, identifier);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String eventName, final Bundle resultData, final int errorCode) throws RemoteException {
                if (callbacks != null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onFailure(eventName, resultData, errorCode);
                        }
                    });
                }
            }
        };
    }

    private GetSubscriptionsRequestCallbacks.Stub createGetSubscriptionsCallbackStub(final GetSubscriptionsCallbacks callbacks) {
        // Callbacks are not null-checked here, and onFailure passes an empty Bundle instead of the
        // received resultData.
        return new GetSubscriptionsRequestCallbacks.Stub() {
            @Override
            public void onSuccess(final List<AppSubscription> subscriptions) throws RemoteException {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSuccess(subscriptions);
                    }
                });
            }

            @Override
            public void onFailure(Bundle resultData, final int errorCode) throws RemoteException {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(new Bundle(), errorCode);
                    }
                });
            }
        };
    }

    /**
     * Collects every "label" value found in the event's predefined params. For example,
     * {"place":{"label":"home"},"n":3} gives ["home"]. Non-object values are skipped, and an
     * unknown event gives an empty list.
     */
    private ArrayList<String> getLabels(String eventName) {
        ArrayList<String> labels = new ArrayList<>();

        EventDefinitionTableHandler.getInstance();
        EventDefinition ed = EventDefinitionTableHandler.getDefinitionByName(mContext, eventName);
        if (ed == null) {
            getClass().getSimpleName();
            new StringBuilder("Event ").append(eventName).append(" isn't a lorvivel event.");
            return labels;
        }

        JSONObject definitionJson;
        // An empty params object only reaches this branch; the loop below then adds nothing.
        if ((definitionJson = ed.mPredefinedParams).length() == 0) {
            getClass().getSimpleName();
            new StringBuilder("Event ").append(eventName).append(" has no labels, so nothing is missing");
        }

        Iterator<?> keys = definitionJson.keys();
        String key;

        while (keys.hasNext()) {
            key = (String) keys.next();

            JSONObject predefinedParamValue = definitionJson.optJSONObject(key);
            if (predefinedParamValue != null && predefinedParamValue.has("label")) {
                try {
                    labels.add(predefinedParamValue.getString("label"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return labels;
    }

    /**
     * Returns the method name of stack frame index 3 of the current thread. Any exception, such as
     * a shorter stack, gives an empty string.
     */
    private String getMethodName() {
        try {

            StackTraceElement[] stackTrackElements = Thread.currentThread().getStackTrace();
            String methodName = stackTrackElements[3].getMethodName();
            getClass().getSimpleName();
            return methodName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void setBroadcastForPicker(final PickerCallback callback) {
        // A one-shot receiver. The picker result defaults to true when the extra is missing, and
        // the receiver unregisters after the first broadcast. The callback must not be null.
        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean result = intent.getBooleanExtra("com.lorvivel.android.SDK_PICKER_RESULT", true);
                callback.onResult(result);
                context.unregisterReceiver(this);
            }
        };
        IntentFilter actionFilter = new IntentFilter("com.lorvivel.android.ACTION_PICKERS");
        // On API 33+ it is registered as not exported, so only this app's broadcasts deliver the
        // picker result.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(resultReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(resultReceiver, actionFilter);
        }
    }

    private boolean isValidCoordinate(double coordinate) {
        String coordinateAsString = BigDecimal.valueOf(coordinate).toPlainString();
        String[] coordinateSplitAtDot = coordinateAsString.split("\\.");
        if (coordinateSplitAtDot[1].length() >= 6) {
            return true;
        }
        return false;
    }

    /**
     * Returns null without fine location permission. Otherwise it takes the last fix of each
     * enabled provider and keeps the one with the smallest accuracy radius. For example, 30 m from
     * network and 8 m from GPS gives the GPS fix. The age of a fix is not compared.
     */
    private Location getLastKnownLocation() {
        Location bestResult = null;
        if (ActivityCompat.checkSelfPermission(mContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            getClass().getSimpleName();
            return bestResult;
        }
        LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            if (bestResult == null || location.getAccuracy() < bestResult.getAccuracy()) {
                bestResult = location;
            }
        }
        return bestResult;
    }

    /**
     * Turns Lorvivel's foreground mode on or off.
     *
     * @param state
     */
    public void startLorvivelForeground(boolean state) {
        // The foreground service is toggled only with an active session. The preference and the
        // device state row are written either way.
        if (EventBroadcasts.hasActiveSession(mContext)) {
            NetworkUtils.toggleForegroundService(state, mContext);
        }
        UserSession.getInstance(getContext()).setAsForeground(state);
        Context context = mContext;
        // The row records key foregroundFeature, the value "true" or "false", and source onChange.
        // It is written on a new thread so the caller does not wait for storage.
        ContentValues values = DeviceStateTableHandler.
                createValues("foregroundFeature", String.valueOf(state)
                        , Consts.Source.onChange.name());

        Context applicationContext = context.getApplicationContext();
        Thread thread = new Thread(new ForegroundStateWriter(applicationContext, values));
        thread.start();

    }

    /**
     * Reports whether the manifest requests ACCESS_FINE_LOCATION, not whether it has been granted.
     * If the package is not found, the result is false.
     */
    private boolean checkLocationPermission() {
        Context mContext = getContext();
        try {
            for (String permissionName : mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if ("android.permission.ACCESS_FINE_LOCATION".equals(permissionName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the external id of the user. It must be at most 32 characters long,
     * only alphanumeric characters and separators ( - and _ ) are allowed.
     *
     * @param externalId
     * @return false if the user isn't logged in or the id has an illegal format
     */
    public boolean setExternalId(String externalId) {
        // Stricter than sign-in validation: an empty id is rejected here. Only letters, digits,
        // '-' and '_' are allowed, up to 32 characters. For example, "a-b_1" passes and "a.b"
        // fails.
        if (!isLoggedIn()) {
            return false;
        }

        if (TextUtils.isEmpty(externalId) || !externalId.matches("^[a-zA-Z0-9_-]+$") || externalId.length() > 32) {
            SDKUtils.errorCodeToString(27);
            return false;
        }

        // The id is handed to CommandService as command 63. A true return means the command was
        // dispatched, not that it was applied.
        Intent commandIntent = new Intent(mContext, CommandService.class);
        commandIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 63);
        commandIntent.putExtra("EXTRA_EXTERNAL_ID", externalId);
        CommandService.startWork(mContext.getApplicationContext(), commandIntent);
        return true;
    }

    /**
     * Both the Bluetooth and the location system features are required. The non-short-circuit &
     * gives the same result as &&.
     */
    private static boolean validateDevice(Context context) {
        PackageManager packageManager = context.getPackageManager();

        boolean isBtSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        boolean isLocationSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);

        return (isBtSupported & isLocationSupported);
    }

    /**
     * These accessors only delegate to the superclass, which owns the uid and secret storage.
     */
    @Override
    public void setAppUid(String appUid) {
        super.setAppUid(appUid);
    }

    @Override
    public String getAppUid() {
        return super.getAppUid();
    }

    @Override
    public void setAppSecret(String appSecret) {
        super.setAppSecret(appSecret);
    }

    @Override
    public String getAppSecret() {
        return super.getAppSecret();
    }
}
