/*
 * Runs anonymous authentication through one shared manager. sendPushRequest posts a tagged network
 * request and moves the state to AccessTokenRequested, until attempts or elapsed time run out.
 * Retries come from a scheduled job on Lollipop and later, and from a back-off alarm on older
 * versions. The cycle ends when an event-definition-done broadcast reaches
 * eventDefinitionReceiver, which runs authenticationCompleted, or when the budget is used up,
 * which runs authenticationFailed. Both endings cancel queued requests, jobs and alarms, release
 * receivers and record a state that is posted to the listener on the main thread.
 */
package com.lorvivel.command;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.authentication.PushRequestReceiver;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;

public final class AuthenticateManager implements AnonymousAuthenticationStateListener {
	public JobScheduler jobScheduler;
	private PushRequestReceiver pushReceiver;
	private IntentFilter intentFilter;
	private SilentTokensRequest pushRequest;
	private PushRequestAlarm alarm;
	private Context receiverContext;
	private static AuthenticateManager instance;

	/**
	 * Counts sendPushRequest calls, including those that return early; more than 10 marks the
	 * cycle as expired.
	 */
	public int pushRetryCount;
	/**
	 * Wall-clock start of the cycle in milliseconds. It must be set before the first
	 * sendPushRequest, since at its default of 0 the elapsed time exceeds the eight-hour limit and
	 * every call reports expiry.
	 */
	public long pushStartTime;

	/**
	 * Context the event-definition receiver was registered with; cleared after unregistering so a
	 * second unregisterStateReceiver does nothing.
	 */
	public Context registeredContext;
	/**
	 * pushCode is what each retry alarm carries as its REQUEST_CODE extra.
	 */
	public String pushToken, pushCode;

	/**
	 * In this class it is written only through onStateChanged.
	 */
	public AuthenticationState authState = AuthenticationState.NotAuthenticated;
	public AnonymousAuthenticationStateListener listener;

	/**
	 * Reads authState when it runs, not when it was posted, so several quick state changes may
	 * each deliver only the latest state.
	 */
	private Runnable stateNotifier;
	private Handler handler;

	private AuthenticateManager() {
		handler = new Handler(Looper.getMainLooper());
		stateNotifier = new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onStateChanged(authState);
			}
		};
	}

	/**
	 * Created lazily on the first call; later calls return the same object, which carries all
	 * cycle state between calls.
	 */
	public static AuthenticateManager getInstance() {
		if (instance == null) {
			instance = new AuthenticateManager();
		}

		return instance;
	}

	/**
	 * Updates the authState
	 */
	@Override
	public synchronized void onStateChanged(AuthenticationState state) {
		authState = state;
		// Notifies the listener on the main looper
		handler.postAtFrontOfQueue(stateNotifier);
	}

	/**
	 * Send push request
	 */
	public void sendPushRequest(Context ctx, final String requestCode, final RequestCallback authManagerRequestCallback) {
		// Counted before any check, so a call that finds the cycle finished or expired still uses
		// up one attempt.
		pushRetryCount++;
		Context appContext = ctx.getApplicationContext();
		// isAuthenticated also treats FailedReceivingAccessToken as finished, so after a failure
		// every later call lands here, stops all retries and reports an error to the callback.
		if (isAuthenticated()) {
            authManagerRequestCallback.onResultError("Authentication completed", null);
            Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, AuthenticateManager.class.getSimpleName(), "sendPushRequest()", "already authenticated");
			stopAccessTokenRequest(appContext);
			return;
		}

		// Expired means more than 10 attempts or over 28,800,000 ms (eight hours) since
		// pushStartTime. For example, the eleventh call has pushRetryCount 11 and fails here.
		if (isAuthenticationExpired()) {
            authManagerRequestCallback.onResultError("Authentication expired", null);
			authenticationFailed(ctx);
			return;
		}

        if(appContext != null){
            final RequiredCodeBody requiredCodeBody = new RequiredCodeBody(requestCode);

            // 1 is the POST request method
            RequestParams requestParams = new RequestParams(appContext,
                    LorvivelEndpoints.getAuthUrl(ctx),
                    1,
                    authManagerRequestCallback);

            pushRequest = new SilentTokensRequest(requestParams, requiredCodeBody);
            ApiRequest request = pushRequest;
            // This tag must match the one passed to cancelAll in stopAccessTokenRequest, or queued
            // requests survive a cancel.
            VolleyRequestBuilder queuedRequest = request.buildRequest((Object) "pushRequestTag");
            NetworkRequestWrapper.enqueue(request.config.context.getApplicationContext(), queuedRequest);
        }
		onStateChanged(AuthenticationState.AccessTokenRequested);
	}

	public void stopAccessTokenRequest(Context ctx) {
        ctx = ctx.getApplicationContext();
		// Drops any still-queued push request by its tag before the retry mechanism is cancelled.
		ImageRequestManager.getInstance(ctx).getRequestQueue().cancelAll("pushRequestTag");

		// Only the retry mechanism that matches the platform version is torn down: the scheduled
		// job on Lollipop and later, the alarm and its receiver before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (jobScheduler != null) {
				jobScheduler.cancel(Consts.Reserved.PUSH_REQUEST);

				Logger.log(ctx, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, AuthenticateManager.class.getSimpleName(), "cancelPushRequest() cancel job service", null);
			} else {
				Logger.log(ctx, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, AuthenticateManager.class.getSimpleName(), "cancelPushRequest() JobScheduler is null", null);
			}
		} else {
			if (receiverContext != null) {
				receiverContext.unregisterReceiver(pushReceiver);

				// Cleared so a repeated stop does not unregister the same receiver twice, which
				// Android rejects with an exception.
				receiverContext = null;
			}

			if (alarm != null) {
				// Reset so the next schedulePushRequestAlarm starts again at the three-minute delay.
				alarm.retryCount = 0L;
				alarm.alarmManager.cancel(alarm.pendingIntent);

				alarm = null;
			}

			Logger.log(ctx, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, AuthenticateManager.class.getSimpleName(), "cancelPushRequest() cancel push request alarm", null);
		}
	}

    /**
     * Any intent whose action matches the event-definition-done action, ignoring case, completes
     * authentication.
     */
    public BroadcastReceiver eventDefinitionReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intenrt) {
            if(intenrt.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")){
                AuthenticateManager.this.authenticationCompleted(context);
            }
        }
    };

	public void schedulePushRequestAlarm(Context ctx) {
		ctx = ctx.getApplicationContext();

		// The alarm and its receiver are built and registered only once; later calls reuse them
		// until stopAccessTokenRequest clears the alarm.
		if (alarm == null) {
			alarm = new PushRequestAlarm(ctx);

			pushReceiver = new PushRequestReceiver();
			intentFilter = new IntentFilter("action.alarm.retry_push_request");

			ctx.registerReceiver(pushReceiver, intentFilter);
		}

		// Saves the context for later to cancel BroadcastReceiver
		receiverContext = ctx;

		PushRequestAlarm pushAlarm = alarm;
		pushAlarm.retryCount += 1L;
		if (pushAlarm.pendingIntent != null) {
			pushAlarm.alarmManager.cancel(pushAlarm.pendingIntent);
		}
		pushAlarm.intent = new Intent(ctx, PushRequestReceiver.class);
		pushAlarm.intent.setAction("action.alarm.retry_push_request");
		pushAlarm.intent.putExtra("REQUEST_CODE", pushCode);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and replaces its
		// extras with the current pushCode.
		pushAlarm.pendingIntent = PendingIntent.getBroadcast(ctx, 0, pushAlarm.intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Exponential back-off starting at three minutes
		long delay = 180000L * (long) Math.pow(2.0, pushAlarm.retryCount - 1L);
		// retryCount was raised above, so the first call waits 180,000 ms, the second 360,000 ms
		// and the third 720,000 ms. ELAPSED_REALTIME counts time since boot and does not wake the
		// device.
		pushAlarm.alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pushAlarm.pendingIntent);

		Logger.log(ctx, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, AuthenticateManager.class.getSimpleName(), "schedulePushRequest()", null);
	}

	/**
	 * True for both authenticated states and also for FailedReceivingAccessToken, so it tells
	 * whether the cycle has ended rather than whether it succeeded.
	 */
	public boolean isAuthenticated() {
		boolean isAuthenticated = AuthenticationState.AuthenticatedAnonymously.equals(authState)
				|| AuthenticationState.Authenticated.equals(authState);

		boolean failedRequestingAccessToken = AuthenticationState.FailedReceivingAccessToken.equals(authState);

		return isAuthenticated || failedRequestingAccessToken;
	}

	public boolean isAuthenticationExpired() {
		return pushRetryCount > 10
				|| System.currentTimeMillis() - pushStartTime > 28800000L;
	}

	/**
	 * Reached from eventDefinitionReceiver. It stops retries, sends the success broadcast
	 * explicitly to LorvivelReceiver, stores the login time, sets AuthenticatedAnonymously and
	 * then releases the event receiver.
	 */
	private void authenticationCompleted(Context ctx) {
        ctx = ctx.getApplicationContext();
        stopAccessTokenRequest(ctx);
        Intent intent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        intent.setComponent(new ComponentName(ctx, LorvivelReceiver.class));
        ctx.sendBroadcast(intent);
        UserSession.getInstance(ctx).setLoginTime(System.currentTimeMillis());
        AuthenticateManager.this.onStateChanged(AuthenticationState.AuthenticatedAnonymously);

        unregisterStateReceiver();
        Logger.log(ctx, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, AuthenticateManager.class.getSimpleName(), "authenticationCompleted()", null);
	}

	/**
	 * Teardown always runs. The failure broadcast and state change happen only when the cycle has
	 * not already ended, so a second failure after FailedReceivingAccessToken only logs.
	 */
	private void authenticationFailed(Context ctx) {
		ctx = ctx.getApplicationContext().getApplicationContext();
		stopAccessTokenRequest(ctx);

		unregisterStateReceiver();

		if(isAuthenticated()){
			Logger.log(ctx, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, AuthenticateManager.class.getSimpleName(), "authenticationFailed()", "already authenticated");
		}else{
			Logger.log(ctx, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, AuthenticateManager.class.getSimpleName(), "authenticationFailed()", null);
			ctx.sendBroadcast(new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED"));
			onStateChanged(AuthenticationState.FailedReceivingAccessToken);
		}
	}

	final void unregisterStateReceiver() {
		if (registeredContext != null && eventDefinitionReceiver != null) {
			registeredContext.unregisterReceiver(eventDefinitionReceiver);

			registeredContext = null;
		}
	}

	// The retry job (PushRequestJobService) asks again while the cycle is neither finished nor expired.
	public boolean shouldRetry() {
		return !isAuthenticationExpired() && !isAuthenticated();
	}
}
