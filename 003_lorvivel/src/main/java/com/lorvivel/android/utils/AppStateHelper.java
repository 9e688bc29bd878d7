/*
 * Static helpers that tie together the app's login state, event subscriptions from other apps,
 * notification actions, alarms and place nodes. handleEventRegistration reads a token and an event
 * name from an incoming intent and looks up the calling app's authorization record. It then checks
 * that app's granted permissions against the permissions the event definition requires. If they
 * cover them, it forwards a subscription command; if not, it sends an explicit failure broadcast
 * to that app's receiver. sendRegistrationSuccess and sendRegistrationFailure send later answers,
 * keyed by app id. The alarm helpers schedule broadcasts one minute ahead, cancelAllAlarms
 * rebuilds matching PendingIntents to cancel them, and the place helpers build and filter
 * "location" nodes.
 */
package com.lorvivel.android.utils;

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

import com.lorvivel.android.ble.BleDetectionService;
import com.lorvivel.android.database.AuthorizedAppsTableHandler;
import com.lorvivel.android.database.EventDefinitionHandler;
import com.lorvivel.android.database.NodeTableHandler;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.GeoLocation;
import com.lorvivel.android.object.PlaceDraft;
import com.lorvivel.android.service.ActivityLocationWatchdogIntentService;
import com.lorvivel.android.service.GeneralTasksIntentService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.ScanVisibleAccessPointIntentService;
import com.lorvivel.android.service.SyncRawDataService;
import com.lorvivel.android.service.SyncSecondaryCollectionsIntentService;
import com.lorvivel.android.service.UpdateNodesInBackgroundIntentService;
import com.lorvivel.android.service.ble.ScanBleIntentService;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.config.LorvivelConsts;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.command.SubscribeApplicationToEvent;
import com.lorvivel.command.SettingsStore;

import java.util.ArrayList;

public class AppStateHelper {

  /**
   * Login is judged only by the stored token being non-null, so an empty-string token still counts
   * as logged in.
   */
  public static boolean isLoggedIn(Context context) {
    SettingsStore settingsStore = SettingsStore.getInstance(context);
    return (settingsStore.getToken() != null);
  }

  /**
   * Returns silently when the token, the event name or the authorization record is missing. Only
   * permission problems produce a broadcast, and both an unknown event and missing grants use
   * error code 8.
   */
  public static void handleEventRegistration(Context context, Intent intent){
    String token = intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
    if (token == null) {
      return;
    }

    String eventName = intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME");
    if (eventName == null) {
      return;
    }

    // The record is looked up with the context alone; nothing from the incoming intent is passed
    // to the lookup.
    AuthorizedAppData authApp = AuthorizedAppsTableHandler.getInstance().getByPackage(context);
    if (authApp == null) {
      return;
    }

    // A null here means no event definition has this name, and it is answered exactly like
    // insufficient permissions.
    ArrayList<Permission> requiredPermissions = getEventPermissions(context, eventName);
    if(requiredPermissions == null) {
      sendFailureBroadcast(authApp, context, eventName, 8);
      return;
    }

    ArrayList<Permission> grantedPermissions = authApp.mPermissions;
    // containsAll compares by Permission equality, so any app passes when the required list is
    // empty. Example: required {A} with granted {A, B} passes, but required {A, C} fails and sends
    // code 8.
    if(!grantedPermissions.containsAll(requiredPermissions)) {
      sendFailureBroadcast(authApp, context, eventName, 8);
      return;
    }

    // The incoming intent's action travels with the subscription command, together with the app id
    // and the token.
    String action = intent.getAction();
    SubscribeApplicationToEvent.sendSubscriptionCommand(context, eventName, action, authApp.mAppId, token);
  }

  /**
   * If no app has this id, nothing is sent and the caller is not told.
   */
  public static void sendRegistrationFailure(String appId, Context context, String eventName, int errorCode) {
    AuthorizedAppData authApp = AuthorizedAppsTableHandler.getInstance().getByAppId(context, appId);
    if(authApp!=null){
      sendFailureBroadcast(authApp, context, eventName, errorCode);
    }
  }

  /**
   * setComponent makes this an explicit broadcast that reaches only the app's registered receiver.
   * It carries EXTRA_SUCCESS false and an error code, where the success broadcast carries the
   * registration action instead.
   */
  private static void sendFailureBroadcast(AuthorizedAppData authApp, Context context, String eventName, int errorCode) {
    Intent intent = new Intent("com.lorvivel.android.ACTION_EVENT_REGISTRATION_RESPONSE");
    intent.putExtra("com.lorvivel.android.EXTRA_SUCCESS", false);
    intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
    intent.putExtra(LorvivelConsts.EXTRA_ERROR_CODE, errorCode);
    intent.setComponent(new ComponentName(authApp.mPackageName, authApp.mBroadcastReceiverName));
    context.sendBroadcast(intent);
  }

  public static void sendRegistrationSuccess(String appId, String eventName, Context context, String action) {
    AuthorizedAppData authApp = AuthorizedAppsTableHandler.getInstance().getByAppId(context, appId);
    if(authApp!=null){
      sendSuccessBroadcast(authApp, eventName, context, action);
    }
  }


  /**
   * Uses the same action string as the failure broadcast, so receivers must read EXTRA_SUCCESS to
   * tell the two outcomes apart.
   */
  public static void sendSuccessBroadcast(AuthorizedAppData authApp, String eventName, Context context, String action){
    Intent intent = new Intent("com.lorvivel.android.ACTION_EVENT_REGISTRATION_RESPONSE");
    intent.putExtra("com.lorvivel.android.EXTRA_SUCCESS", true);
    intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
    intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", action);
    intent.setComponent(new ComponentName(authApp.mPackageName, authApp.mBroadcastReceiverName  ));
    context.sendBroadcast(intent);
  }

  /**
   * Returns null for an unknown event name; otherwise it returns the definition's own permission
   * list.
   */
  public static ArrayList<Permission> getEventPermissions(Context context, String eventName) {
    EventDefinitionHandler eventDefinitionHandler = EventDefinitionHandler.getInstance();
    EventDefinition eventDefinition = eventDefinitionHandler.getByName(context, eventName);
    if (eventDefinition == null) {
      return null;
    }
    return eventDefinition.mAssociatedPermissions;
  }


  /**
   * Cancels the originating notification first; the id falls back to -1 when the extra is absent.
   * The data URI is forwarded unchanged to ACTION_DIAL, which opens the dialer without placing the
   * call. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
   */
  public static void dialFromNotification(Context context, Intent intent) {
    cancelNotification(context, intent.getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", -1));
    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
    dialIntent.setData(intent.getData());
    dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(dialIntent);
  }

  /**
   * Same flow as dialFromNotification, but ACTION_SENDTO opens a messaging screen for the
   * forwarded URI.
   */
  public static void smsFromNotification(Context context, Intent intent) {
    cancelNotification(context, intent.getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", -1));
    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
    smsIntent.setData(intent.getData());
    smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(smsIntent);
  }

  /**
   * Starts this app's own launcher activity and copies every extra of the triggering intent onto
   * it.
   */
  public static void launchApp(Context context, Intent intent) {
    PackageManager manager = context.getPackageManager();
    if (manager != null) {
      Intent launchIntent = manager.getLaunchIntentForPackage(context.getPackageName());
      launchIntent.putExtras(intent);
      context.startActivity(launchIntent);
    }
  }

  /**
   * Re-sends the given intent's extras under a new action as an implicit broadcast, with no
   * package restriction.
   */
  public static void broadcastIntent(Context context, Intent intent, String action) {
    PackageManager manager = context.getPackageManager();
    if (manager != null) {
      Intent broadcastIntent = new Intent(action);
      broadcastIntent.putExtras(intent);
      context.sendBroadcast(broadcastIntent);
    }
  }

  public static void cancelNotification(Context context, int notificationId) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    notificationManager.cancel(notificationId);
  }

  /**
   * Hands command code 28 to LorvivelService; the service decides what that code does.
   */
  public static void onNetworkAvailable(Context context){
    Logger.log(context, Logger.Level.INFO, Logger.Category.UTILS, Logger.Type.NETWORK, "LorvivelUtils", "onNetworkBecomeAvailable()", null);
    Intent networkIntent = new Intent(context, LorvivelService.class);
    networkIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 28);
    context.startService(networkIntent);
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so a
   * repeat call replaces the pending alarm instead of adding a second one. RTC_WAKEUP fires it 60
   * 000 ms from now, even if the device is asleep.
   */
  public static void scheduleActivationReminder(Context context) {
    Intent intent = new Intent("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED");
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, pendingIntent);
  }

  /**
   * Sizes the window to full width and 85% of the screen height, anchored to the bottom. Example:
   * a 2000 px tall screen gives (int)(2000 × 0.85) = 1700 px.
   */
  public static void setDialogWindowSize(Activity activity) {
    android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    double heightPercentage = 0.85;
    int h = (int) (dm.heightPixels * heightPercentage);
    activity.getWindow().getAttributes().gravity = Gravity.BOTTOM;
    activity.getWindow().setLayout(dm.widthPixels, h);
  }

  /**
   * Starts LorvivelService with command code 43.
   */
  public static void startCollectionService(Context context) {
    Intent serviceIntent = new Intent(context, LorvivelService.class);
    serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 43);
    context.startService(serviceIntent);
  }

  /**
   * When logged in, this schedules the sync broadcast one minute ahead, replacing any earlier one.
   * When logged out, it cancels it. The PendingIntent is built the same way in cancelAllAlarms, so
   * either method can cancel the other's alarm.
   */
  public static void scheduleRawDataSync(Context context) {
    Intent intent = new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION");
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (AppStateHelper.isLoggedIn(context)) {
      alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, pendingIntent);
    } else {
      alarmManager.cancel(pendingIntent);
    }
  }

  /**
   * AlarmManager matches alarms by the intent's action and component plus the request code, not by
   * its extras. So each PendingIntent here is rebuilt with request code 0 and the same action or
   * service class used when the alarm was scheduled.
   */
  public static void cancelAllAlarms(Context context) {
    Context applicationContext = context.getApplicationContext();
    AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) {
      Intent intent = new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION");
      PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      alarmManager.cancel(pendingIntent);
      alarmManager.cancel(PendingIntent.getBroadcast(applicationContext, 0, new Intent("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED"), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext, 0, new Intent(applicationContext, LorvivelService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 40).putExtra("com.lorvivel.android.EXTRA_COMMAND", 40), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext, 0, new Intent(applicationContext, BleDetectionService.class).putExtra("com.lorvivel.library.EXTRA_COMMAND", 1).putExtra("com.nerua.android.EXTRA_FORCE_SERVICES_DISCOVERY", true), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext, 0, new Intent(applicationContext, UpdateNodesInBackgroundIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext, 0, new Intent(applicationContext, SyncSecondaryCollectionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext,0, new Intent(applicationContext,SyncRawDataService.class), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext,0, new Intent(applicationContext,ActivityLocationWatchdogIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext,0, new Intent(applicationContext,GeneralTasksIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext,0, new Intent(applicationContext,ScanBleIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
      alarmManager.cancel(PendingIntent.getService(applicationContext,0, new Intent(applicationContext,ScanVisibleAccessPointIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }
  }

  /**
   * Scans every node stored under type "location" and keeps those within radius meters, boundary
   * included, in the handler's order. Note that the arguments come as lng, lat. Example: with
   * radius 60, a node 45 m away is kept and one 61 m away is dropped.
   */
  public static ArrayList<Node2> getNearbyPlaces(Context context, double lng, double lat, double radius) {
    ArrayList<Node2> result = new ArrayList<>();
    NodeTableHandler nodeTableHandler = NodeTableHandler.getInstance(context);
    ArrayList<Node2> placeNodes = nodeTableHandler.getByType(context, "location");
    for (Node2 placeNode : placeNodes) {
      float distance = PlaceUtils.distanceMeters(lat, lng, placeNode.location.getLatitude(), placeNode.location.getLongitude());
      if (distance <= radius) {
        result.add(placeNode);
      }
    }
    return result;
  }

  /**
   * When injected is false, both name and address become the draft id, or the draft address when
   * the id is empty. When injected is true (a user-created place), the name falls back to the
   * address and formattedAddress is filled as well. Both paths set vendor and nodeType to
   * "location".
   */
  public static Node2 createPlaceNode(PlaceDraft placeDraft, boolean injected) {
    Node2 node = new Node2();
    if(!injected) {
      String id = placeDraft.id;
      if (TextUtils.isEmpty(id)) {
        id = placeDraft.address;
      }
      node.name = id;
      node.address = id;
    } else {
      // UserCreatedPlace
      node.name = (TextUtils.isEmpty(placeDraft.name)) ? placeDraft.address : placeDraft.name;
      node.formattedAddress = placeDraft.address;
      node.address = placeDraft.address;
    }

    node.type = placeDraft.type;
    node.vendor = "location";
    node.nodeType = "location";

    // The draft's coordinates are copied into the longitude2 and latitude2 fields of a new
    // GeoLocation.
    GeoLocation geoLocation = new GeoLocation();
    geoLocation.longitude2 = placeDraft.lng;
    geoLocation.latitude2 = placeDraft.lat;
    node.location = geoLocation;

    return node;
  }
}
