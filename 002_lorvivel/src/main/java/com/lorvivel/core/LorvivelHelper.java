/*
 * Static helpers for the app's core flows. It answers other apps' event-subscription requests by
 * checking their permissions and replying with broadcasts aimed at their registered receiver. It
 * also starts LorvivelService with command codes, opens the dialer, SMS or this app from
 * notification actions, and schedules one-shot alarms. Location lookups use the node table and
 * PlaceInfo conversion.
 */
package com.lorvivel.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.lorvivel.android.object.GeoLocation;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.commands.SubscribeApplicationToEventCommand;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.config.LorvivelConsts;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

public class LorvivelHelper
{
	public static boolean isRegistered(Context ctx)
	{
		return PreferencesManager.getInstance(ctx).getAccessToken() != null;
	}

	/**
	 * Returns without any reply when the token, event name or app record is missing, since there
	 * is then no app to answer. An unknown event or missing permissions gets failure code 8.
	 * Otherwise the subscription is queued with the request's action as the callback action.
	 */
	public static void handleEventRequest(Context context, Intent requestIntent)
	{
		String clientToken = requestIntent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
		if (clientToken == null)
		{
			return;
		}
		String eventName = requestIntent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME");
		if (eventName == null)
		{
			return;
		}
		AuthorizedAppData appData = AuthorizedAppStore.getInstance().getByPackageName(context);
		if (appData == null)
		{
			return;
		}
		ArrayList<Permission> eventPermissions = getEventPermissions(context, eventName);
		// null means the event name is unknown, which is distinct from an event that lists no
		// permissions.
		if (eventPermissions == null)
		{
			sendFailure(appData, context, eventName, 8);
			return;
		}
		// The app must hold every permission the event lists. For example, an event needing A and
		// B with an app holding only A fails. An event listing no permissions always passes.
		if (appData.mPermissions.containsAll(eventPermissions))
		{
			String callbackAction = requestIntent.getAction();
			SubscribeApplicationToEventCommand.enqueue(context, eventName, callbackAction, appData.mAppId, clientToken);
			return;
		}
		sendFailure(appData, context, eventName, 8);
	}

	/**
	 * An appId with no stored app record sends nothing.
	 */
	public static void sendFailureToPackage(final String appId, final Context context, final String eventName, final int errorCode) {
		final AuthorizedAppData appData = AuthorizedAppStore.getInstance().getByAppId(context, appId);
		if (appData != null) {
			sendFailure(appData, context, eventName, errorCode);
		}
	}

	private static void sendFailure(final AuthorizedAppData authorizedAppData, final Context context, final String eventName, final int errorCode) {
		final Intent intent = new Intent("com.lorvivel.android.ACTION_EVENT_REGISTRATION_RESPONSE");
		intent.putExtra("com.lorvivel.android.EXTRA_SUCCESS", false);
		intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
		intent.putExtra(LorvivelConsts.EXTRA_ERROR_CODE, errorCode);
		// An explicit component delivers the response only to the receiver the app registered.
		intent.setComponent(new ComponentName(authorizedAppData.mPackageName, authorizedAppData.mBroadcastReceiverName));
		context.sendBroadcast(intent);
	}

	/**
	 * Like sendFailureToPackage, this is silently skipped when the appId is unknown.
	 */
	public static void sendSuccessToPackage(final String appId, final String eventName, final Context context, final String registrationAction) {
		final AuthorizedAppData appData = AuthorizedAppStore.getInstance().getByAppId(context, appId);
		if (appData != null) {
			sendSuccess(appData, eventName, context, registrationAction);
		}
	}

	public static void sendSuccess(AuthorizedAppData data, String eventName, Context context, String additionalExtra)
	{
		Intent intent = new Intent("com.lorvivel.android.ACTION_EVENT_REGISTRATION_RESPONSE");
		intent.putExtra("com.lorvivel.android.EXTRA_SUCCESS", true);
		intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
		intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", additionalExtra);
		intent.setComponent(new ComponentName(data.mPackageName, data.mBroadcastReceiverName));
		context.sendBroadcast(intent);
	}

	public static ArrayList<Permission> getEventPermissions(Context ctx, String eventName)
	{
		EventDefinitionStore defs = EventDefinitionStore.getInstance();
		EventDefinition def = defs.getByName(ctx, eventName);
		if (def == null) {
			return null;
		}
		return def.mAssociatedPermissions;
	}

	public static void openDialer(Context context, Intent intent)
	{
		// A missing notification id defaults to -1, which is then passed to cancel as is.
		cancelNotification(context, intent.getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", -1));
		Intent localIntent = new Intent("android.intent.action.DIAL");
		localIntent.setData(intent.getData());
		// Required when starting an activity from a non-Activity context.
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(localIntent);
	}

	public static void openSms(Context context, Intent intent)
	{
		cancelNotification(context, intent.getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", -1));
		// SENDTO carries the recipient in the forwarded data URI.
		Intent localIntent = new Intent("android.intent.action.SENDTO");
		localIntent.setData(intent.getData());
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(localIntent);
	}

	public static void launchApp(Context context, Intent intent)
	{
		PackageManager localPackageManager = context.getPackageManager();
		if (localPackageManager == null)
		{
			return;
		}
		Intent localIntent = localPackageManager.getLaunchIntentForPackage(context.getPackageName());
		// Every extra of the incoming intent is copied onto this app's launcher intent.
		localIntent.putExtras(intent);
		context.startActivity(localIntent);
	}

	public static void broadcastIntent(Context context, Intent intent, String action)
	{
		PackageManager localPackageManager = context.getPackageManager();
		if (localPackageManager == null)
		{
			return;
		}
		Intent localIntent = new Intent(action);
		localIntent.putExtras(intent);
		// Restricts the re-sent broadcast to receivers inside this app.
		localIntent.setPackage(context.getPackageName());
		context.sendBroadcast(localIntent);
	}

	public static void cancelNotification(Context context, int notificationId)
	{
		NotificationManagerCompat localNotificationManagerCompat = NotificationManagerCompat.from(context);
		localNotificationManagerCompat.cancel(notificationId);
	}

	public static void requestCommand28(Context context)
	{
		Intent localIntent = new Intent(context, LorvivelService.class);
		localIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 28);
		context.startService(localIntent);
	}

	public static void scheduleDataCollectionActivation(Context context)
	{
		Intent localIntent = new Intent("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action, so a
		// second call replaces the pending alarm instead of adding another. scheduleRawDataSync
		// uses a different action and so gets its own PendingIntent.
		PendingIntent localPendingIntent = PendingIntent.getBroadcast(context, 0, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager localAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Type 0 is RTC_WAKEUP, a wall-clock alarm that wakes the device, here set one minute
		// (60000 ms) from now.
		localAlarmManager.set(0, System.currentTimeMillis() + 60000L, localPendingIntent);
	}

	public static void setBottomDialogLayout(Activity activity)
	{
		DisplayMetrics localDisplayMetrics = activity.getResources().getDisplayMetrics();
		// Example: on a 2000 px tall display, the dialog is 1700 px tall and spans the full width.
		int i = (int) (0.85D * localDisplayMetrics.heightPixels);
		activity.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		// setLayout pushes the window attributes, so the gravity set above takes effect with it.
		activity.getWindow().setLayout(localDisplayMetrics.widthPixels, i);
	}

	public static void requestCommand43(Context context)
	{
		Intent localIntent = new Intent(context, LorvivelService.class);
		localIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 43);
		context.startService(localIntent);
	}

	public static void scheduleRawDataSync(Context context)
	{
		Intent localIntent = new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION");
		PendingIntent localPendingIntent = PendingIntent.getBroadcast(context, 0, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager localAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		localAlarmManager.set(0, System.currentTimeMillis() + 60000L, localPendingIntent);
	}

	/**
	 * Returns the stored location nodes within the given distance of the point
	 * (longitude, latitude).
	 */
	public static ArrayList<Node2> getNearbyLocations(Context context, double longitude, double latitude, double radiusMeters)
	{
		// Results keep the node table's order, and the list is empty when nothing is in range.
		ArrayList localArrayList = new ArrayList();
		for (Node2 localNode : NodeTable.getInstance(context).getNodesByType(context, "location"))
		{
			// distanceMeters takes latitude first, so latitude goes before longitude here.
			// The bound is inclusive, so a node exactly radiusMeters meters away is kept.
			if (PlaceUtils.distanceMeters(latitude, longitude, localNode.location.getLatitude().doubleValue(), localNode.location.getLongitude().doubleValue()) <= radiusMeters)
			{
				localArrayList.add(localNode);
			}
		}
		return localArrayList;
	}

	/**
	 * With preferCustomName false, the place name (or the formatted address if the name is empty)
	 * fills both name and address, and formattedAddress stays unset. With true, a custom name is
	 * preferred.
	 */
	public static Node2 toLocation(PlaceInfo placeInfo, boolean preferCustomName)
	{
		Node2 localNode = new Node2();
		if (!preferCustomName)
		{
			String str = placeInfo.name;
			if (TextUtils.isEmpty(str))
			{
				str = placeInfo.formattedAddress;
			}
			localNode.name = str;
			localNode.address = str;
		}
		else
		{
			// An empty custom name falls back to the formatted address.
			localNode.name = (TextUtils.isEmpty(placeInfo.customName) ? placeInfo.formattedAddress : placeInfo.customName);
			localNode.address = placeInfo.formattedAddress;
			localNode.formattedAddress = placeInfo.formattedAddress;
		}
		localNode.googlePlaceId = placeInfo.googleId;
		localNode.vendor = "location";
		// Nodes built here carry the same "location" type that getNearbyLocations queries.
		localNode.nodeType = "location";
		GeoLocation localLocation = new GeoLocation();
		localLocation.longitude2 = placeInfo.longitude;
		localLocation.latitude2 = placeInfo.latitude;
		localNode.location = localLocation;
		return localNode;
	}
}
