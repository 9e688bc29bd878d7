/*
 * Central receiver that handles system and Lorvivel broadcasts by action name. Tokens from an
 * authentication broadcast addressed to this package are stored first; after that, actions are
 * handled only while EventBroadcasts reports an active session. Checks are then tried in order and
 * the first matching branch does its work and returns: boot and upgrade actions reset preferences
 * and restart collection, package and logout events start coordination, and others forward work to
 * CommandService, the schedulers, the provider registry or other activities and receivers. Two
 * branches schedule a follow-up broadcast back to this receiver one minute later through
 * AlarmManager.
 */
package com.lorvivel.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.command.SubscribeApplicationToEvent;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.StepsDataProvider;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.UserSession;
import com.lorvivel.command.AuthorizedAppsTableHandler;
import com.lorvivel.command.TimestampPrefs;
import com.lorvivel.command.DeviceStateTableHandler;
import com.lorvivel.command.EventDefinitionTableHandler;

import java.util.ArrayList;

/**
 * Base {@link android.content.BroadcastReceiver} for Lorvivel collections
 */
public class LorvivelReceiver extends BroadcastReceiver {

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing intent or action leaves nothing to dispatch on, so the broadcast is dropped.
        if (intent == null || intent.getAction() == null) {
            return;
        }


        // Any exception from the branches below is caught and logged at ERROR level, so onReceive
        // does not throw.
        try {

            // Tokens are saved only when the authorized-app extra names this package, and before
            // the session check so that check runs after they are stored.
            if (intent.getAction().equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP")) {
                if (context.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {
                    UserSession.getInstance(context).setUserAccessToken(intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN"));
                    UserSession.getInstance(context).setAccessToken(intent.getStringExtra("com.lorvivel.android.EXTRA_SDK_TOKEN"));
                }
            }
            // Without an active session every action, apart from the token storing above, is
            // ignored.
            boolean loggedIn = EventBroadcasts.hasActiveSession(context);
            if (loggedIn) {
                final String action = intent.getAction();

                // Startup-type actions share one path; the generic authentication-complete action
                // only counts when isCompanionApp is true. The first action is compared exactly,
                // the rest ignore case.
                if (action.equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP")
                        || (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE") && NetworkUtils.isCompanionApp(context))
                        || action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
                        || action.equalsIgnoreCase(Intent.ACTION_LOCKED_BOOT_COMPLETED)
                        || action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {

                    // Only boot and own-package upgrade clear cached fence and step state; the
                    // authentication actions skip this block.
                    if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
                            || action.equalsIgnoreCase(Intent.ACTION_LOCKED_BOOT_COMPLETED)
                            || action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)
                            ) {
                        //clear Fences prefs on reboot
                        if (context != null) {
                            // commit writes the fence preferences synchronously, while the steps
                            // preferences below use apply and are written in the background.
                            SharedPreferences sp = context.getSharedPreferences("com_lorvivel_fence_prefs", Context.MODE_PRIVATE);
                            sp.edit().clear().commit();
                        }


                        SharedPreferences lorvivelPrefs = context.getSharedPreferences("com.lorvivel.steps_prefs", Context.MODE_PRIVATE);
                        lorvivelPrefs.edit().clear().apply();

                        // The two isAsForeground checks are opposite, so for a given value one
                        // runs: without foreground mode a new StepsDataProvider is registered and
                        // a steps sync requested, with it the foreground service is switched on
                        // instead.
                        if ((!UserSession.getInstance(context).isAsForeground())) {
                            DataProviderRegistry registry = DataProviderRegistry.getInstance();
                            registry.register(new StepsDataProvider(context.getApplicationContext()));
                            registry.requestSync(true, DataProvider.DataType.STEPS,  null);
                        }

                        if (UserSession.getInstance(context).isAsForeground()) {
                            NetworkUtils.toggleForegroundService(true, context);
                        }
                    }

                    // Runs for every action in this group; when the app id extra is absent, null
                    // is passed.
                    LorvivelController.getInstance().sendCommands(context.getApplicationContext(), intent.getStringExtra("com.lorvivel.android.EXTRA_APP_ID"));


                    // An upgrade of this package stores an upgradeApp row with the version string
                    // and sends command 56 to CommandService through startService.
                    if (action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                        DeviceStateTableHandler.getInstance().insert(context, DeviceStateTableHandler.createValues("upgradeApp", "5.3.1.4(MDX)", Consts.Source.onChange.name()));
                        Intent reportIntent = new Intent(context, CommandService.class);
                        reportIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
                        context.startService(reportIntent);
                    }

                    if (UserSession.getInstance(context.getApplicationContext()).getShouldSendBackgroundLogForce()) {
                        // The pedometer flag is stored as its string form, e.g. "true" or "false".
                        DeviceStateTableHandler.getInstance().insert(context, DeviceStateTableHandler.createValues("canUseCustomPedometer", UserSession.getInstance(context).getShouldUseCustomPedometer() + "", Consts.Source.onChange.name()));
                    }
                    // Actions in this group end here and never reach the checks below.
                    return;
                }


                // A removal that is part of an update carries EXTRA_REPLACING true and is skipped;
                // a missing extra counts as a real removal.
                if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        LorvivelCoordinator.startCoordination(context);
                    }
                    return;
                }

                // A logout from another app starts coordination; a logout broadcast naming this
                // package is ignored here.
                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_USER_LOGGED_OUT")) {
                    if (!context.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {
                        LorvivelCoordinator.startCoordination(context);
                    }
                    return;
                }

                // Stops then restarts data collection; when the replaced package's data URI
                // contains com.google.android.gms, an activation broadcast is also scheduled.
                if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED) || action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                    LorvivelController.getInstance().stopDataCollection(context);
                    LorvivelController.getInstance().startDataCollection(context);
                    String dataString = intent.getDataString();
                    if (dataString != null && dataString.contains("com.google.android.gms")) {
                        // Create an alarm to send broadcast in 1 min
                        Intent activationIntent = new Intent("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED");
                        activationIntent.setComponent(new ComponentName(context, LorvivelReceiver.class));
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                        // this action, and AlarmManager.set replaces an alarm already set with it,
                        // so repeated updates keep one pending activation. It does not clash with
                        // the post-authentication alarm because the actions differ.
                        PendingIntent dataCollectionPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, activationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // Fires 60 * 1000 = 60000 ms from now in wall-clock time, waking the
                        // device if needed.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, dataCollectionPendingIntent); // set alarm in 1 min.
                    }
                    return;
                }

                // The one-minute alarm lands here and starts coordination; the getInstance result
                // is not used.
                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED")) {
                    LorvivelController.getInstance();
                    LorvivelCoordinator.startCoordination(context);
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED")) {
                    // The sync source is read from the intent and passed to both the immediate
                    // sync and command 38 of the SyncScheduler.
                    TimestampPrefs.syncWithServerIfNecessary(context, true, NetworkUtils.getSyncSource(intent), null);
                    com.lorvivel.core.SyncScheduler.startCommand(context, 38, true, NetworkUtils.getSyncSource(intent));
                    return;
                }

                // Registration needs both a token and an event name, and the authorized-app row
                // for this package must exist. The event's required permissions must all be held,
                // otherwise a response with code 8 is broadcast. An unknown event has no
                // permission list and also gets code 8, while an empty list passes containsAll and
                // is subscribed.
                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")) {
                    String token = intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
                    String eventName = intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME");
                    if (token != null && eventName != null) {
                        AuthorizedAppData permissions = AuthorizedAppsTableHandler.getInstance().queryAuthorizedApps(context, "package_name = ?", new String[]{context.getPackageName()});
                        if (permissions != null) {
                            final EventDefinition definition = EventDefinitionTableHandler.getInstance().getDefinitionByName(context, eventName);
                            final ArrayList<Permission> requiredPermissions = definition == null ? null : definition.mAssociatedPermissions;
                            if (requiredPermissions != null) {
                                if (permissions.mPermissions.containsAll(requiredPermissions)) {
                                    SubscribeApplicationToEvent.sendSubscriptionCommand(context, eventName, intent.getAction(), permissions.mAppId, token);
                                } else {
                                    EventBroadcasts.broadcastRegistrationResponse(permissions, context, eventName, 8);
                                }
                            } else {
                                EventBroadcasts.broadcastRegistrationResponse(permissions, context, eventName, 8);
                            }
                        }
                    }
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED")) {
                    // The registration id and package name are forwarded unchanged as extras of
                    // command 26 to CommandService.
                    String gcmRegistrationId = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID");
                    String packageName = intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP");
                    Intent apiIntent = new Intent(context, CommandService.class);
                    apiIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 26);
                    apiIntent.putExtra("com.lorvivel.android.AUTHORIZED_APP", packageName);
                    apiIntent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", gcmRegistrationId);
                    CommandService.startWork(context.getApplicationContext(), apiIntent);
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_CALL_PERSON_FROM_NOTIFICATION_ACTION")) {
                    // The notification is cancelled first; an absent id extra gives -1.
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an
                    // activity.
                    int notificationId = intent.getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", -1);
                    EventBroadcasts.cancelNotification(context, notificationId);
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(intent.getData());
                    dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dialIntent);
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_MESSAGE_PERSON_FROM_NOTIFICATION_ACTION")) {
                    int notificationId = intent.getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", -1);
                    EventBroadcasts.cancelNotification(context, notificationId);
                    // Same as the call action but opens ACTION_SENDTO with the intent's data URI.
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    sendIntent.setData(intent.getData());
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sendIntent);
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_NETWORK_IS_ACTIVE")) {
                    // The getInstance and hasActiveSession return values are not used; the places
                    // refresh is this branch's work.
                    LorvivelController.getInstance();
                    EventBroadcasts.hasActiveSession(context);
                    com.lorvivel.core.ServiceScheduler.getInstance().refreshPlacesIfAuthorized(context);
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_CREATE_NODE_ON_NOTIFICATION_RECEIVED")) {
                    PackageManager manager = context.getPackageManager();
                    if (manager != null) {
                        // Opens this app's launcher activity with all extras of the broadcast
                        // copied in.
                        Intent i = manager.getLaunchIntentForPackage(context.getPackageName());
                        i.putExtras(intent);
                        context.startActivity(i);
                    }
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_WAITING") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_REQUEST") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_UPDATE_CARD_ON_NEW_NOTIFICATION")) {
                    PackageManager manager = context.getPackageManager();
                    if (manager != null) {
                        // Re-sent as a new implicit broadcast with the same action and extras, so
                        // other receivers registered for it get the data.
                        Intent i = new Intent(action);
                        i.putExtras(intent);
                        context.sendBroadcast(i);
                    }
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL")) {
                    // The session is checked again: while active, a post-authentication sync
                    // broadcast to this receiver is set for one minute later, otherwise any
                    // pending one is cancelled. The foreground service is switched on when
                    // foreground mode is set.
                    Intent syncRawdataTrigger = new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION");
                    syncRawdataTrigger.setComponent(new ComponentName(context, LorvivelReceiver.class));
                    PendingIntent dataCollectionPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, syncRawdataTrigger, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    loggedIn = EventBroadcasts.hasActiveSession(context);
                    if (loggedIn) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, dataCollectionPendingIntent); // set alarm in 1 min.
                    } else {
                        alarmManager.cancel(dataCollectionPendingIntent);
                    }

                    if (UserSession.getInstance(context).isAsForeground()) {
                        NetworkUtils.toggleForegroundService(true, context);
                    }
                    return;
                }

                if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION")) {
                    // Sync after authentication, tagged with the Authentication source.
                    TimestampPrefs.syncWithServerIfNecessary(context, true, SyncSource.Authentication, null);
                }
            }

        } catch (Exception ex) {
            // Errors are logged through the Logger instance for the received context.
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.RECEIVER, "LorvivelReceiver", "onReceive()", ex);
        }
    }
}
