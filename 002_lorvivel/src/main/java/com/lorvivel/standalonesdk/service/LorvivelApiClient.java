package com.lorvivel.standalonesdk.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node;
import com.lorvivel.dashboard.activity.AppAuthenticationActivity;
import com.lorvivel.dashboard.activity.AppAuthenticationLightActivity;
import com.lorvivel.dashboard.activity.EventSimulationActivity;
import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;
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
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.AuthenticationRequest;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.util.Utils;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.core.NodeTable;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.BaseIntentExtras;
import com.lorvivel.core.CapabilitiesIntentExtras;
import com.lorvivel.core.LabelIntentExtras;
import com.lorvivel.core.DeviceNameIntentExtras;
import com.lorvivel.core.ServiceScheduler;
import com.lorvivel.core.DevicesRequester;
import com.lorvivel.core.DailySummaryRequester;
import com.lorvivel.core.PermissionsRequester;
import com.lorvivel.core.PermissionStatusChecker;
import com.lorvivel.core.SituationRequester;
import com.lorvivel.core.SleepProfileRequester;
import com.lorvivel.core.SubscriptionsRequester;
import com.lorvivel.core.UserDetailsRequester;
import com.lorvivel.core.UserPhoneRequester;
import com.lorvivel.core.PermissionRevoker;
import com.lorvivel.core.SubscriptionManager;
import com.lorvivel.core.LorvivelConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.GcmRegistrar;
import com.lorvivel.core.AnalyticsTracker;
import com.lorvivel.core.PlaceUtils;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.LorvivelHelper;
import com.lorvivel.core.PickersLauncher;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.TimestampedFlag;
import com.lorvivel.core.BooleanResultCallback;
import com.lorvivel.core.ResultCallback2;
import com.lorvivel.core.RequestParams;
import com.lorvivel.core.FeedbackRequest;
import com.lorvivel.core.CapabilityStore;
import com.lorvivel.core.DeviceStore;
import com.lorvivel.core.EventDefinitionStore;
import com.lorvivel.core.LabelStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration", "JavaDoc"})
public class LorvivelApiClient extends com.lorvivel.sdk.service.LorvivelApiClient {

	public LorvivelApiClient(Builder builder) {
		super(builder);
		init();
	}

	private void init() {
		if (!Utils.isPackageInstalled(SDKUtils.getLorvivelPackage(), getContext())) {
			// init Analytics
			AnalyticsTracker.getInstance().initialize(getContext());
			// init Location side of sdk
			LorvivelConfig lorvivelConfig = new LorvivelConfig();
			ServiceScheduler serviceScheduler = ServiceScheduler.getInstance();
			lorvivelConfig.appName = serviceScheduler.getAppName(getContext());
			serviceScheduler.initialize(this.getContext(), lorvivelConfig);
		}
	}

	/**
	 * disconnect the LorvivelApiClient
	 */
	@Override
	public void disconnect() {
		super.disconnect();
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
	}

	@SuppressWarnings("ConstantConditions")
	public boolean isLoggedIn() {
		return SDKUtils.isLorvivelInstalledAndLoggedIn(getContext(), this) || (!TextUtils.isEmpty(PreferencesManager.getInstance(getContext()).getAccessToken()) && !SDKUtils.isLorvivelInstalledAndLoggedIn(getContext(), this));
	}


	/**
	 * Authenticate the current application with a Lorvivel user.
	 *
	 * @param callback - called when the authentication flow is completing, will be notified of the result.
	 * @return true if the authentication flow started successfully.
	 */
	public boolean authenticate(final AuthenticateCallback callback) {
		return authenticate(null, callback);
	}


	/**
	 * Authenticate the current application with a Lorvivel user.
	 *
	 * @param authenticationRequest - include details about the request. Can be null.
	 * @param callback              - called when the authentication flow is completing, will be notified of the result.
	 * @return true if the authentication flow started successfully.
	 */
	public boolean authenticate(AuthenticationRequest authenticationRequest, final AuthenticateCallback callback) {
		if (TextUtils.isEmpty(this.getAppUid())) {
			Log.e(this.getClass().getSimpleName(), "Lorvivel sdk - authenticationRequest is nullable or you haven't set an appUid (LorvivelApiClient.setAppUid(String appUid).\nCouldn't create authenticate request");
			return false;
		}

		if (isLoggedIn()) {
			Log.w(this.getClass().getSimpleName(), "Lorvivel sdk - don't need to authenticate, user is already logged in");
			return false;
		}

		if (callback == null) {
			Log.e(this.getClass().getSimpleName(), "Lorvivel sdk - AuthenticateCallback is null");
			return false;
		}

		if (authenticationRequest == null) {
			authenticationRequest = new AuthenticationRequest();
		}

		authenticationRequest.setAppId(this.getAppUid());
		authenticationRequest.setAppSecret(this.getAppSecret());

		// register a receiver to get the authentication result
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL".equals(intent.getAction())) {
					Log.i(this.getClass().getSimpleName(), "Lorvivel authentication completed successfully");
					callback.onSuccess((AuthenticateData) intent.getParcelableExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA"));

				} else {
					Log.i(this.getClass().getSimpleName(), "Lorvivel authentication failed to complete");
					callback.onFailure(intent.getIntExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", 1));
				}
				context.unregisterReceiver(this);
			}
		};

		IntentFilter intentFilter = new IntentFilter("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
		intentFilter.addAction("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
		// this app's own screens send the result; only the companion app's screen sends it from another app
		boolean shownByCompanion = authenticationRequest.getType() != null && authenticationRequest.getType() != AuthenticationRequest.AuthenticationType.LightAuthenticationUi
				&& Utils.isPackageInstalled("com.lorvivel.weave", mContext);
		if (Build.VERSION.SDK_INT >= 33 && !shownByCompanion) {
			mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, intentFilter);
		}

		Intent intent;
		if (authenticationRequest.getType() == null || authenticationRequest.getType() == AuthenticationRequest.AuthenticationType.LightAuthenticationUi) {
			intent = new Intent(this.getContext(), AppAuthenticationLightActivity.class);
		} else {
			// check if weave is installed , if so - send simple intent to it for getting the account.
			if (Utils.isPackageInstalled("com.lorvivel.weave", mContext)) {
				intent = new Intent();
				intent.setComponent(new ComponentName(SDKUtils.getLorvivelPackage(), AppAuthenticationActivity.class.getName()));
			} else {
				intent = new Intent(this.getContext(), AppAuthenticationActivity.class);
				intent.putExtra("com.lorvivel.android.FROM_SDK", true);
				AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
				AnalyticsTracker.getInstance().sendEvent(this.mContext, "Welcome Flow", "SDK pre account flow", "User Initialized a Connection With Sdk");

			}
		}

		intent.putExtra("com.lorvivel.android.EXTRA_APP_HASH_KEY", Utils.getHashKeyForApp(mContext, mContext.getPackageName(), ApiConfig.debugMode));
		intent.putExtra("com.lorvivel.android.EXTRA_APP_ID", authenticationRequest.getAppId());
		intent.putExtra("com.lorvivel.android.EXTRA_APP_SECRET", authenticationRequest.getAppSecret());
		intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", authenticationRequest.getPhone());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		return true;
	}

	@Deprecated
	public void registerPushServerApiKey(final Activity context, final String googleAppId) {
		new GcmRegistrar().register(context, googleAppId);
	}

	/**
	 * Register the application to Lorvivel push notifications
	 *
	 * @param context       - the context of the app
	 * @param firebaseToken - the token received from firebase to identify the device on firebase server
	 */
	public void registerFirebaseToken(final Activity context, final String firebaseToken) {
		new GcmRegistrar().registerWithFirebaseToken(context, firebaseToken);
	}

	/**
	 * unauthenticate the user from this app.
	 *
	 * @param activity   - activity context to init the confirmation dialog.
	 * @param showDialog - true to ask the user for confirmation with a dialog first.
	 * @param listener   - will be notified when the removal flow is completed or canceled. can be null.
	 */
	public void forgetMe(final Activity activity, boolean showDialog, final Handler.Callback listener) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}

		if (showDialog && activity == null) {
			Log.e(this.getClass().getSimpleName(), "Activity can't be null");
			return;
		}

		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());

		if (!showDialog) {
			revokePermissions(listener);
		} else {

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true);
			builder.setTitle(mContext.getString(R.string.lorvivel_sdk_forget_me_title));
			builder.setMessage(mContext.getString(R.string.lorvivel_sdk_forget_me_text));
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AnalyticsTracker.getInstance().sendEvent(LorvivelApiClient.this.mContext, "Disconnect App", "Permissions Screen", "Tap on Disconnect App from Lorvivel");
					revokePermissions(listener);
				}
			});

			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						Message message = new Message();
						message.arg1 = 0;
						listener.handleMessage(message);
					}
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}


	}

	public void getSubscriptions(final GetSubscriptionsCallbacks callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}
		try {
			AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
			final SubscriptionsRequester requester = new SubscriptionsRequester(this.getContext());
			requester.getSubscriptionsByApp(createGetSubscriptionsCallbackStub(callback), this.getAppUid());
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(new Bundle(), 4);
					}
				});
			}
		}
	}

	/**
	 * Subscribe to an event
	 *
	 * @param eventName            - the event name that we want to subscribe to
	 * @param callback             - will be notified when the subscription request is completing
	 */
	@Deprecated
    public void subscribeToEvent(final String eventName, final String subscriptionRequestId, boolean dataGroup, SubscriptionRequestCallbacks callback) {
        subscribeToEvent(eventName,subscriptionRequestId,callback);
	}

	/**
	 * Subscribe to an event
	 *
	 * @param eventName            - the event name that we want to subscribe to
	 * @param callback             - will be notified when the subscription request is completing
	 */
	public void subscribeToEvent(final String eventName, final String subscriptionRequestId, SubscriptionRequestCallbacks callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}

		subscribeAux(eventName, subscriptionRequestId, callback, null,true);
	}

    public void subscribeToEvent(final String eventName, final String subscriptionRequestId,String dataGroup, SubscriptionRequestCallbacks callback) {
        if (!LorvivelHelper.isRegistered(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
            return;
        }

        subscribeAux(eventName, subscriptionRequestId, callback, dataGroup,true);

    }

    /**
	 * Remove subscription from an event
	 *
	 * @param eventName            - the event name that we want to remove subscription to
	 * @param callback             - will be notified when the subscription request is completing
	 */
    public void removeSubscription(final String eventName, final String subscriptionRequestId, boolean dataGroup, SubscriptionRequestCallbacks callback) {
		removeSubscription(eventName,subscriptionRequestId,callback);
	}

	/**
	 * Remove subscription from an event
	 *
	 * @param eventName            - the event name that we want to remove subscription to
	 * @param callback             - will be notified when the subscription request is completing
	 */
	public void removeSubscription(final String eventName, final String subscriptionRequestId, SubscriptionRequestCallbacks callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}

		subscribeAux(eventName, subscriptionRequestId, callback, null, false);
	}
	private void subscribeAux(final String eventName, final String subscriptionRequestId, SubscriptionRequestCallbacks callback, String command,  boolean subscribe){
		if (!this.shouldSubscribeToEvent(eventName)) {
			Log.w(this.getClass().getSimpleName(), "Event " + eventName + " isn't a valid Lorvivel event, can't subscribe to this event.");
			if (callback != null) {
				callback.onFailure(eventName, new Bundle(), 11);
			}
			return;
		}
		SubscriptionRequest request = new SubscriptionRequest.Builder(TextUtils.isEmpty(subscriptionRequestId) ? eventName : subscriptionRequestId, eventName,
				subscribe ? "com.lorvivel.android.ACTION_REGISTER_EVENT" : "com.lorvivel.android.ACTION_UNREGISTER_EVENT",
				"Sample usage description for " + eventName, "all",command).build();
		try {
			AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", subscribe? "subscribeToEvent" : "removeSubscription");
			SubscriptionManager subscriptionManager = new SubscriptionManager(this.getContext());
			subscriptionManager.subscribe(request, createRequestCallbackStub(callback));
		} catch (RemoteException e) {
			e.printStackTrace();
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(eventName, new Bundle(), 4);
					}
				});

			}
		}
	}

	/**
	 * Check if the app should subscribe (or remove subscription) to this event.
	 *
	 * @return - true if there is an event with the provided name, false otherwise
	 */
	public boolean shouldSubscribeToEvent(final String eventName) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}

		if (TextUtils.isEmpty(eventName)) {
			return false;
		}
		EventDefinitionStore eventDefinitions = EventDefinitionStore.getInstance();
		EventDefinition eventDefinition = eventDefinitions.getByName(this.mContext, eventName);
		return (eventDefinition != null);
	}

	/**
	 * Get the permissions of the given app
	 *
	 * @param callback - notify when the request is completing and the response is ready
	 */
	public void getAppPermissions(final GetPermissionsRequestCallbacks callback) {
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", "getAppPermissions");
		PermissionsRequester permissionsRequester = new PermissionsRequester(this.getContext());
		permissionsRequester.requestPermissions(this.getAppUid(), callback);
	}

	public ArrayList<Permission> getPermissionStatus(final ArrayList<Permission> permissions) {
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", "getPermissionStatus");
		PermissionStatusChecker permissionStatusChecker = new PermissionStatusChecker(this.getContext());
		return permissionStatusChecker.checkStatus(permissions);
	}

	/**
	 * Has no effect.
	 *
	 * @param active true if the setting is on, or false otherwise
	 */
	public void enableLogFile(final boolean active) {
	}


	/**
	 * set whether the logs should send automatically or not.
	 *
	 * @param active - true for sending logs automatically in the background, false otherwise.
	 */
	public void enableAutomaticallySyncLogs(boolean active) {
		// only reschedule when the value differs from the existing one
		if (PreferencesManager.getInstance(mContext).shouldSendBackgroundLog() != active) {
			if (active) {
				ServiceScheduler.getInstance().scheduleSendLogs(mContext);
			} else {
				ServiceScheduler.getInstance().cancelSendLogs(mContext);
			}
		}

		PreferencesManager.getInstance(mContext).setShouldSendBackgroundLog(active);
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
	}

	/**
	 * notify Lorvivel that you are going to handle yourself the alert views that you are getting when you are calling #getMissingDataForEvent(String event)
	 *
	 * @param shouldHandleStateAlert true if the setting is on, or false otherwise
	 */
	public void enableLorvivelHandingStateAlertMessages(boolean shouldHandleStateAlert) {
		PreferencesManager.getInstance(mContext).setLorvivelHandlesStateAlert(shouldHandleStateAlert);
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
	}

	/**
	 * @return - the library version number
	 */
	public String getSdkVersion() {
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", "getSdkVersion");
		return NetworkUtils.getLibraryVersion();
	}

	/**
	 * allows checking if the user has all the necessary data in order for a specific event to work properly.
	 * Use it for checking an event before subscribing to it or in order to devise a relevant UI for the user.
	 *
	 * @param eventName - name of the event.
	 * @return - true if the user must enter extra parametes so the event can work properly.
	 */
	public boolean isMissingDataForEvent(String eventName) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}
		Log.i(this.getClass().getSimpleName(), "Checking missing labels for event " + eventName);
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", "isMissingDataFromEvent");
		// check which labels exist for the event.
		ArrayList<String> labels = getLabels(eventName);
		ArrayList<Node> myNodes = NodeTable.getInstance(mContext).getNodesByType(mContext, "location");

		// for these labels, check of the user data exists in the app.
		for (int i = 0; i < labels.size(); i++) {
			boolean isMissingData = true;
			for (Node node : myNodes) {
				if (node.hasLabel(labels.get(i))) {
					isMissingData = false;
					break;
				}
			}

			if (isMissingData) {
				return true;
			}
		}

		return false;
	}


	/**
	 * check if data is missing from the user , and get sent to the picker flow , you'll be notifies of the result in the callback.
	 *
	 * @param eventName - name of the event that we want to subscribe to.
	 * @param callback  - called when the picker flow is completing.
	 * @return true if data is missing for the event, false otherwise
	 */
	public boolean getMissingDataForEvent(String eventName, PickerCallback callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", "startMissingDataFlow");
		boolean result = isMissingDataForEvent(eventName);
		// home events are skipped unless data is missing
		if (result || (!eventName.toLowerCase().contains("home"))) {

			// launch a place picker for each label of the event.
			ArrayList<String> labels = getLabels(eventName);
			if (!labels.isEmpty()) {
				setBroadcastForPicker(callback);
			}
			for (int i = 0; i < labels.size(); i++) {
				PickersLauncher.getInstance().launch(mContext, Consts.PickersSelection.Places.ordinal(), 2, Consts.PickersCookie.NewPlace, true, new LabelIntentExtras(getAppUid(), labels.get(i), eventName));
			}
		}
		return result;
	}


	/**
	 * Get a list of places which the user tagged as a specific place type, e.g Home, School, Working.
	 *
	 * @param placeType - the place label type e.g Home, School, Working etc.
	 * @return - the list of Place objects which the user tagged as the place type. null if the user isn't logged in.
	 */
	@SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
	public ArrayList<PlaceNode> getUserPlaceByLabelType(String placeType) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return null;
		}

		ArrayList<PlaceNode> placeObjects = new ArrayList<PlaceNode>();
		ArrayList<Node> locationItems = NodeTable.getInstance(mContext).getNodesByType(mContext, "location");
		PlaceNode placeObject;

		for (Node locationItem : locationItems) {
			if (locationItem.hasLabel(placeType)) {
				placeObject = new PlaceNode(locationItem.address, locationItem.lorvivelId, locationItem.createdAt);
				placeObjects.add(placeObject);
			}
		}

		return placeObjects;

	}

	/**
	 * Get a list of known user device added to the app
	 *
	 * @param callback - passed to the devices request
	 */
	public boolean getKnownDevices(final DevicesRequestCallback callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		DevicesRequester devicesRequester = new DevicesRequester();
		devicesRequester.requestDevices(mContext, getAppUid(), callback);
		return true;
	}

	/**
	 * Get a list of capabilities which the user can add
	 *
	 * @return - a list of knows capabilities objects
	 */
	public ArrayList<Capability> getKnownCapabilities() {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return null;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		CapabilityStore store = CapabilityStore.getInstance();
		return store.loadCapabilities(this.mContext);
	}


	/**
	 * Check if the user has a device added to the app that can give data to the provided capability
	 *
	 * @param capabilityName - e.g food
	 * @return - true if there is so , false otherwise
	 */
	public boolean hasDeviceWithCapability(String capabilityName) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}
		if (TextUtils.isEmpty(capabilityName)) {
			Log.e(this.getClass().getSimpleName(), "capabilityName can't be empty");
			return false;
		}

		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		// get user added devices
		ArrayList<Node> devices = NodeTable.getInstance(mContext).getNodesByType(mContext, "device");

		for (int i = 0; i < devices.size(); i++) {
			// get supported capabilities for each device
			Node deviceNode = devices.get(i);
			DeviceStore deviceStore = DeviceStore.getInstance();
			ArrayList<Capability> capabilities = deviceStore.getCapabilities(mContext, deviceNode.getName());
			// ask if one of the capabilities match the capabilityName provided
			for (int j = 0; j < capabilities.size(); j++) {
				if (capabilityName.equalsIgnoreCase(capabilities.get(j).getName())) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Launch picker for adding any device to app, user will be notify of the result
	 * if he added the device successfully or not.
	 *
	 * @param callback - called when the picker flow is completing.
	 * @return true if the picker flow started successfully.
	 */
	public boolean addDevice(final PickerCallback callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", "addDevice");
		setBroadcastForPicker(callback);

		PickersLauncher.getInstance().launch(mContext, Consts.PickersSelection.Services.ordinal(), 2, Consts.PickersCookie.None, true, new BaseIntentExtras(getAppUid()));
		return true;
	}


	/**
	 * Launch picker for adding a device to app by device capabilities, user will be notify of the result
	 * if he added a device successfully that suited the capability or not.
	 *
	 * @param deviceCapabilities - list of capabilities, i.e food, fitness
	 * @param callback           - called when the picker flow is completing.
	 * @return true if we can start the capabilities flow
	 */
	public boolean addDevice(ArrayList<String> deviceCapabilities, final PickerCallback callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}

		if (deviceCapabilities == null || deviceCapabilities.isEmpty()) {
			Log.e(this.getClass().getSimpleName(), "deviceCapabilities can't be empty.");
			return false;
		}

		Collections.sort(deviceCapabilities); //  sort the capabilities alphabetically

		String capabilitiesDimension = TextUtils.join(", ", deviceCapabilities);
		AnalyticsTracker.getInstance().sendEventWithDimension(this.mContext, "Api Calls", "Sdk Internal Api Calls", "addDeviceCapabilities", capabilitiesDimension);

		setBroadcastForPicker(callback);

		PickersLauncher.getInstance().launch(mContext, Consts.PickersSelection.Services.ordinal(), 2, Consts.PickersCookie.None, true, new CapabilitiesIntentExtras(getAppUid(), deviceCapabilities));
		return true;
	}


	/**
	 * Launch picker for adding a  specific device to app.
	 * user will be notify of the result
	 * if he added the device successfully or not.
	 *
	 * @param deviceName - name of the device that we want to add.
	 * @param callback   - called when the picker flow is completing.
	 * @return true if we start the app picker flow.
	 */
	public boolean addDevice(String deviceName, final PickerCallback callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}

		if (TextUtils.isEmpty(deviceName)) {
			Log.e(this.getClass().getSimpleName(), "deviceName can't be empty.");
			return false;
		}


		if (DeviceStore.getInstance().getDeviceByName(mContext, deviceName) == null) {
			Log.e(this.getClass().getSimpleName(), deviceName + " isn't a known device, you can use getKnownDevices method in order to receive devices' list.");
			return false;
		}

		AnalyticsTracker.getInstance().sendEventWithDimension(this.mContext, "Api Calls", "Sdk Internal Api Calls", "addDeviceSpecificDevice", deviceName);
		Log.i(this.getClass().getSimpleName(), "Trying to add device : " + deviceName);

		setBroadcastForPicker(callback);

		PickersLauncher.getInstance().launch(mContext, Consts.PickersSelection.Services.ordinal(), 2, Consts.PickersCookie.None, true, new DeviceNameIntentExtras(getAppUid(), deviceName));
		return true;
	}

	/**
	 * Add a location-label to the user.
	 * Latitude and longitude values are used to save the location.
	 *
	 * @param tagType      - the type of the new tag , e.g home , favorite etc. (check labels api endpoint)
	 * @param address      - address for tag
	 * @param nickname    - a nickname to be assigned to the created tag component
	 * @param callback       - will be notified upon failure , or success results of the request
	 * @return - true if the request had completed at least preliminary checks vital to its initiation
	 */
	@SuppressWarnings("UnusedParameters")
	public boolean addPlace(String tagType, double placeLatitude, double placeLongitude, String nickname, String address, AddPlaceCallback callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated, will not add place.");
			return false;
		}

		Label validLabel = LabelStore.getInstance().getByValue(mContext, tagType == null ? null : tagType.toLowerCase());
		if (validLabel == null) {
			Log.e(this.getClass().getSimpleName(), "The label provided( " + tagType + ") isn't a valid Lorvivel label. Check out : https://dev.example/docs/api/labels ->  are you sure the label is in that list?");
			return false;
		}

		if (!isValidCoordinate(placeLatitude) || placeLatitude > 90 || placeLatitude < -90) {
			Log.e(this.getClass().getSimpleName(), "Latitude should have at least 6 digits after decimal point, or between [-90,90]. Can't add this location. http://gis.stackexchange.com/a/8674");
			return false;
		}
		if (!isValidCoordinate(placeLongitude) || placeLongitude > 180 || placeLongitude < -180) {
			Log.e(this.getClass().getSimpleName(), "Longitude should have at least 6 digits after decimal point, or between [-180,180]. Can't add this location. http://gis.stackexchange.com/a/8674");
			return false;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		PlaceUtils.addPlace(mContext, validLabel, placeLatitude, placeLongitude, nickname, TextUtils.isEmpty(address) ? address : address.trim(), callback);
		return true;
	}


	/**
	 * @param callback is called when the result is ready and pass the user's details object
	 */
	public void getUserDetails(final UserDetailsCallbacks callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		UserDetailsRequester requester = new UserDetailsRequester(this.getContext());
		requester.requestUserDetails(this.getAppUid(), callback);
	}

	/**
	 * @param callback is called when the result is ready and pass the user phone
	 */
	public void getUserPhone(final UserPhoneCallbacks callback) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		UserPhoneRequester requester = new UserPhoneRequester(this.getContext());
		requester.requestUserPhone(this.getAppUid(), callback);
	}


	/**
	 * Retrieve the activity &  location details of the user at a given time.
	 *
	 * @param callback  - will be notified when the response is ready
	 * @param timestamp - the requested data timestamp
	 */
	@SuppressWarnings("ConstantConditions")
	public void getUserSituation(SituationCallbacks callback, long timestamp) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}

		if (timestamp <= 0) {
			Log.e(this.getClass().getSimpleName(), "timestamp can't be < 0");
			return;
		}

		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		long timestampInSeconds = timestamp / 1000;
		SituationRequester situationRequester = new SituationRequester(this.getContext());
		situationRequester.requestSituation(new TimestampedFlag(timestampInSeconds, true), this.getAppUid(), callback);
	}

	/**
	 * @param timestamp    that represent the day to get the summary for
	 * @param dailyRequest will be notify when the request is completed
	 */
	public void getDailySummary(long timestamp, final DailySummaryCallbacks dailyRequest) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		final DailySummaryRequester dailySummaryRequester = new DailySummaryRequester(this.getContext());
		dailySummaryRequester.requestDailySummary(this.getAppUid(), timestamp, dailyRequest);
	}

	public void getSleepProfile(long from, long to, final SleepProfileCallbacks sleepProfileRequest) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		final SleepProfileRequester sleepProfileRequester = new SleepProfileRequester(this.getContext());
		sleepProfileRequester.requestSleepProfile(this.getAppUid(), from, to, sleepProfileRequest);
	}

	/**
	 * Launch the event simulation screen
	 */
	public boolean simulateAnEvent() {
		// Launch activity from the sdk
		if (!LorvivelHelper.isRegistered(this.mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return false;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		Intent intent = new Intent(this.mContext, EventSimulationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		this.mContext.startActivity(intent);
		return true;
	}

	/**
	 * Send feedback on an event.
	 *
	 * @param notificationKey - the event to send feedback on
	 * @param decision        - the feedback
	 */
	@SuppressWarnings("ConstantConditions")
	public void sendFeedbackOnEvent(final String notificationKey, final boolean decision) {
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return;
		}
		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());
		RequestParams params = new RequestParams(mContext, MapUrls.BASE_URL, 1, new ResultCallback2() {
			@Override
			public void onResultSuccess(BaseResponseData baseResponseData, Object extra) {
				FileLogger.getInstance(LorvivelApiClient.this.getContext()).logRequest("api/events/", 1, true);
			}

			@Override
			public void onResultError(String error, Object extra) {
				FileLogger.getInstance(LorvivelApiClient.this.getContext()).logRequest("api/events/", 1, false);
				Log.e(this.getClass().getSimpleName(), "Failed to send feedback to an event. Reason : " + error);
			}
		});
		FeedbackRequest feedbackRequest = new FeedbackRequest(params, notificationKey, decision);
		feedbackRequest.execute();
	}


	/**
	 * Get a list of event names that can be called using this API Client.
	 *
	 * @return - a list containing the events for calling subscribeToEvent with.
	 */
	public ArrayList<String> getLocationBasedEvents() {
		ArrayList<String> filteredEvents = new ArrayList<>();
		if (!LorvivelHelper.isRegistered(mContext)) {
			Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + this.getMethodName() + " can't be initiated.");
			return filteredEvents;
		}

		AnalyticsTracker.getInstance().sendEvent(this.mContext, "Api Calls", "Sdk Internal Api Calls", this.getMethodName());

		EventDefinitionStore eventDefinitions = EventDefinitionStore.getInstance();
		ArrayList<EventDefinition> availableEvents = eventDefinitions.getAllDefinitions(mContext);

		String currEventName;
		for (int i = 0; i < availableEvents.size(); i++) {
			currEventName = availableEvents.get(i).getName();
			// get an events labels
			ArrayList<String> labels = getLabels(currEventName);

			// keep only events that have at least one label.
			if (!labels.isEmpty())
				filteredEvents.add(availableEvents.get(i).getName());
		}
		Collections.sort(filteredEvents, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				if (TextUtils.isEmpty(lhs))
					return 1;
				else if (TextUtils.isEmpty(rhs))
					return -1;
				return lhs.compareTo(rhs);
			}
		});
		return filteredEvents;

	}


	private void revokePermissions(final Handler.Callback listener) {
		BooleanResultCallback callback = new BooleanResultCallback() {
			@Override
			public void onResult(boolean result) {
				ServiceScheduler.getInstance().logout(LorvivelApiClient.this.getContext());
				if (listener != null) {
					Message message = new Message();
					message.arg1 = 1;
					listener.handleMessage(message);
				}
			}
		};
		new PermissionRevoker(this.getContext()).revokePermissions(this.getAppUid(), callback);

	}


	/**
	 * @param callback - called when the subscription  request is completing
	 * @return Stub that represents the callbacks
	 */
	private com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub createRequestCallbackStub(final SubscriptionRequestCallbacks callback) {

		return new com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub() {
			@Override
			public void onSuccess(final String eventName, final Bundle resultData, final String subscriptionRequestId) throws
					RemoteException {

				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							callback.onSuccess(eventName, resultData, subscriptionRequestId);
						}
					});
				}
			}

			@Override
			public void onFailure(final String eventName, final Bundle resultBundle, final int failureReason) throws
					RemoteException {
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							callback.onFailure(eventName, resultBundle, failureReason);
						}
					});
				}
			}
		};
	}

	private GetSubscriptionsRequestCallbacks.Stub createGetSubscriptionsCallbackStub(final GetSubscriptionsCallbacks callback) {
		return new GetSubscriptionsRequestCallbacks.Stub() {


			@Override
			public void onSuccess(final List<AppSubscription> subscriptions) throws
					RemoteException {

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						callback.onSuccess( subscriptions);
					}
				});
			}

			@Override
			public void onFailure(final Bundle resultBundle, final int failureReason) throws
					RemoteException {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						callback.onFailure(resultBundle, failureReason);
					}
				});
			}
		};
	}

	/**
	 * @param event - the event to get labels for
	 * @return - list of labels for the event
	 */
	private ArrayList<String> getLabels(String event) {
		ArrayList<String> requiredLabels = new ArrayList<String>();
		// given eventName, get the Json definition from predefinedParams JsonObject
		EventDefinitionStore eventDefinitions = EventDefinitionStore.getInstance();
		EventDefinition currEvent = eventDefinitions.getByName(this.mContext, event);
		if (currEvent == null) {
			Log.e(this.getClass().getSimpleName(), "Event " + event + " isn't a lorvivel event.");
			return requiredLabels;
		}
		JSONObject predefinedParams = currEvent.mPredefinedParams;
		if (predefinedParams.length() == 0) {
			Log.i(this.getClass().getSimpleName(), "Event " + event + " has no labels, so nothing is missing");
		}

		// for each Json object, collect its Label value if one exists
		Iterator<?> keys = predefinedParams.keys();
		JSONObject tempJsonObject;

		while (keys.hasNext()) {
			String currentJsonKey = (String) keys.next();
			tempJsonObject = predefinedParams.optJSONObject(currentJsonKey);
			if (tempJsonObject.has("label")) {
				try {
					requiredLabels.add(tempJsonObject.getString("label"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		return requiredLabels;

	}

	private String getMethodName() {
		try {
			String name = Thread.currentThread().getStackTrace()[3].getMethodName();
			Log.i(this.getClass().getSimpleName(), "Method : " + name);
			return name;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * set a receive to get the result of picker flow
	 *
	 * @param callback your callback
	 */
	private void setBroadcastForPicker(final PickerCallback callback) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				callback.onResult(intent.getBooleanExtra("com.lorvivel.android.SDK_PICKER_RESULT", true));
				context.unregisterReceiver(this);
			}
		};

		IntentFilter intentFilter = new IntentFilter("com.lorvivel.android.ACTION_PICKERS");
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, intentFilter);
		}
	}

	private boolean isValidCoordinate(double coordinate) {
		String doubleAsString = BigDecimal.valueOf(coordinate).toPlainString();
		String[] splitString = doubleAsString.split("\\.");
		return splitString[1].length() >= 6;
	}



}
