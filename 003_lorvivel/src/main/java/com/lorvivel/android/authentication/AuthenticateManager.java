package com.lorvivel.android.authentication;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Base64;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.command.LorvivelEndpoints;
import com.lorvivel.command.NetworkManager;
import com.lorvivel.command.RequestParams;
import com.lorvivel.command.LorvivelManager;
import com.lorvivel.command.RequiredCodeBody;
import com.lorvivel.command.SilentTokensRequest;
import com.lorvivel.command.ResponseListener;
import com.lorvivel.command.SettingsStore;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateManager implements AnonymousAuthenticationStateListener {
    private AuthenticationState authState;
    private AnonymousAuthenticationStateListener stateListener;
    private static AuthenticateManager instance;
    private SilentTokensRequest authRequest;
    private String appId;
    private String requestCode;

    private Handler mainHandler;
    private Runnable stateNotifier;

    /*for JobService*/
    private JobScheduler jobScheduler;

    /*for AlarmService*/
    private AlarmPushScheduler alarmScheduler;
    private PushRequestReceiver retryReceiver;
    private IntentFilter retryFilter;
    private Context alarmContext;

    // Authentication Push Receiver
    private Context receiverContext;
    private BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")) {
                authenticationCompleted2(context);
            }
        }
    };

    // Authentication retry policy
    private int attemptCount;
    private long startTime; // System.currentTimeMillis() at start

    private AuthenticateManager(){
        authState = AuthenticationState.NotAuthenticated;
        mainHandler = new Handler(Looper.getMainLooper());
        stateNotifier = new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onStateChanged(authState);
                }
            }
        };
    }

    public static AuthenticateManager getInstance(){
        if(instance == null){
            instance = new AuthenticateManager();
        }
        return instance;
    }

    public void setAppId(String appId){
        this.appId = appId;
    }

    public void setStateListener(AnonymousAuthenticationStateListener stateListener){
        this.stateListener = stateListener;
    }

    public void clearStateListener(){
        stateListener = null;
    }

    public AuthenticationState getAuthState(){
        return authState;
    }

    @Override
    public synchronized void onStateChanged(AuthenticationState state) {
        authState = state;
        mainHandler.postAtFrontOfQueue(stateNotifier);
    }

    public void startPushAuthentication2(Context context, String requestCode) {

        final Context appContext = context.getApplicationContext();

        Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                getClass().getSimpleName(), "startPushAuthentication()", "");

        if (authState.equals(AuthenticationState.AccessTokenRequested)) {
            cancelPushRequest2(appContext);
        }

        this.requestCode = requestCode;

        // Authentication retry policy
        // 1. Reset attempt count.
        // 2. Start authentication expiration counter.
        attemptCount = 0;
        startTime = System.currentTimeMillis();

        onStateChanged(AuthenticationState.NotAuthenticated);

        // Listen for completion of the authentication
        IntentFilter eventIntentFilter = new IntentFilter("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(completionReceiver, eventIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(completionReceiver, eventIntentFilter);
        }

        schedulePushRequest2(appContext);

        sendPushRequest2(appContext, this.requestCode, new ResponseListener() {
            @Override
            public void onResultSuccess(BaseResponseData response, Object arg1) {
                Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                        "AuthenticateManager", "sendPushRequest()", "Success");
            }

            @Override
            public void onResultError(String error, Object arg1) {
                Logger.log(appContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                        "AuthenticateManager", "sendPushRequest()", "Failed: " + error);
            }
        });
    }

    public void sendPushRequest2(Context context, String requestCode, ResponseListener listener) {
        attemptCount++;

        Context appContext = context.getApplicationContext();

        if (isAuthDone()) {
            if (listener != null) listener.onResultError("Authentication completed", null);
            Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                    getClass().getSimpleName(), "sendPushRequest()", "already authenticated");
            cancelPushRequest2(appContext);
            return;
        }

        if (isAuthExpired()) {
            if (listener != null) listener.onResultError("Authentication expired", null);
            authenticationFailed2(context.getApplicationContext());
            return;
        }

        if (appContext != null) {
            RequiredCodeBody params = new RequiredCodeBody(requestCode);
            RequestParams netRhandler = new RequestParams(appContext, LorvivelEndpoints.getAuthUrl(appContext), 1, listener);
            authRequest = new SilentTokensRequest(netRhandler, params);
            authRequest.enqueue("pushRequestTag");
        }

        onStateChanged(AuthenticationState.AccessTokenRequested);
    }

    public void parseAuthPush2(Context context, String data) {
        if (!authState.equals(AuthenticationState.AccessTokenRequested)) {
            Logger.log(context.getApplicationContext(), Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                    getClass().getSimpleName(), "parseAuthPush", "Not AccessTokenRequested state, wouldn't continue the auth");
            return;
        }

        Context appContext = context.getApplicationContext();

        try {
            if (!TextUtils.isEmpty(data) && data.length() > 6) {

                receiverContext = appContext;

                // CHECKSTYLE:OFF
                String content = new JSONObject(data).optString("content");
                String contentTrimmed = content.substring(3, content.length() - 3);
                String decodedStr = new StringBuilder(contentTrimmed).reverse().toString();
                byte[] decodedBytes = Base64.decode(decodedStr, Base64.DEFAULT);
                String response = new String(decodedBytes, "UTF-8");

                JSONObject object = new JSONObject(response);
                String accessToken = object.getString("token");
                String sdkToken = object.getString("sdkToken");

                SettingsStore.getInstance(appContext).setSdkToken(sdkToken);
                SettingsStore.getInstance(appContext).setAccessToken(appId, accessToken);

                LorvivelManager.getInstance().resetSession(appContext, appId);
            } else {
                Logger.log(appContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                        getClass().getSimpleName(), "parseAuthPush()", "Invalid content: " + data);
            }
        } catch (JSONException e) {
            Logger.logException(appContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                    getClass().getSimpleName(), "parseAuthPush()", e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Logger.logException(appContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                    getClass().getSimpleName(), "parseAuthPush()", e);
            e.printStackTrace();
        }
    }

    public void schedulePushRequest2(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // use JobService
            scheduleJobPushRequest(context);
        } else {
            // use alarm
            scheduleAlarmPushRequest(context);
        }
    }

    public void cancelPushRequest2(Context context) {

        Context appContext = context.getApplicationContext();

        NetworkManager.getInstance(appContext).getRequestQueue().cancelAll("pushRequestTag");

        // Cancel JobService or cancel Alarm service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (jobScheduler != null) {
                jobScheduler.cancel(123321);
                Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                        getClass().getSimpleName(), "cancelPushRequest() cancel job service", null);
            } else {
                Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                        getClass().getSimpleName(), "cancelPushRequest() JobScheduler is null", null);
            }
        } else {
            if (alarmContext != null) {
                alarmContext.unregisterReceiver(retryReceiver);
                alarmContext = null;
            }
            if (alarmScheduler != null) {
                alarmScheduler.cancel();
                alarmScheduler = null;
            }
            Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                    getClass().getSimpleName(), "cancelPushRequest() cancel push request alarm", null);
        }
    }

    public void scheduleAlarmPushRequest(Context context) {
        final Context appContext = context.getApplicationContext();

        if (alarmScheduler == null) {
            alarmScheduler = new AlarmPushScheduler(appContext);

            retryReceiver = new PushRequestReceiver();
            retryFilter = new IntentFilter("action.alarm.retry_push_request");

            appContext.registerReceiver(retryReceiver, retryFilter);
        }

        alarmContext = appContext;

        alarmScheduler.schedule(appContext, requestCode);
        Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                getClass().getSimpleName(), "schedulePushRequest()", null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scheduleJobPushRequest(Context context) {
        Context appContext = context.getApplicationContext();

        jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(123321,
                new ComponentName(appContext, PushRequestJobService.class));

        PersistableBundle extras = new PersistableBundle();
        extras.putString("REQUEST_TAG", "pushRequestTag");
        extras.putString("REQUEST_CODE", requestCode);

        builder.setExtras(extras);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setMinimumLatency(180000L); // Wait at least...
        builder.setBackoffCriteria(180000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);

        jobScheduler.schedule(builder.build());

        Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                getClass().getSimpleName(), "schedulePushRequestJob()", null);
    }

    public void authenticationCompleted2(Context context) {
        Context appContext = context.getApplicationContext();

        cancelPushRequest2(appContext);

        // Notify general listeners of authentication completion
        appContext.sendBroadcast(new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL"));

        // Notify listener of local changes of authentication completion
        SettingsStore.getInstance(appContext).setAuthTimestamp(System.currentTimeMillis());
        onStateChanged(AuthenticationState.AuthenticatedAnonymously);

        unregisterCompletionReceiver();

        Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                getClass().getSimpleName(), "authenticationCompleted()", null);
    }

    public void authenticationFailed2(Context context) {
        Context appContext = context.getApplicationContext();

        cancelPushRequest2(appContext);

        unregisterCompletionReceiver();

        if (isAuthDone()) {
            Logger.log(appContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                    getClass().getSimpleName(), "authenticationFailed()", "already authenticated");
            return;
        }

        Logger.log(appContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                getClass().getSimpleName(), "authenticationFailed()", null);

        appContext.sendBroadcast(new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED"));
        onStateChanged(AuthenticationState.FailedReceivingAccessToken);
    }

    /**
     * @return true if completed successfully
     */
    private boolean isAuthenticated() {
        boolean authWithSDKToken = AuthenticationState.AuthenticatedAnonymously.equals(authState);
        boolean authWithAccessToken = AuthenticationState.Authenticated.equals(authState);
        return authWithSDKToken || authWithAccessToken;
    }

    /**
     * @return true if finished/failed
     */
    private boolean isAuthDone() {
        boolean authCompleted = isAuthenticated();
        boolean authFailed = AuthenticationState.FailedReceivingAccessToken.equals(authState);
        return authCompleted || authFailed;
    }

    private boolean isAuthExpired() {
        boolean expiredByCount = attemptCount > 10;
        boolean expiredByTime = System.currentTimeMillis() - startTime > 28800000L;
        return expiredByTime | expiredByCount;
    }

    public boolean shouldRetry() {
        return !isAuthExpired() & !isAuthDone();
    }

    private void unregisterCompletionReceiver() {
        if (receiverContext != null && completionReceiver != null) {
            receiverContext.unregisterReceiver(completionReceiver);
            receiverContext = null;
        }
    }

    public void resetState() {
        onStateChanged(AuthenticationState.NotAuthenticated);
    }
}
