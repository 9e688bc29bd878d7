/*
 * Turns SDK, system and package broadcasts into calls on the scheduler, sync, coordinator and
 * helper classes. Tokens from the companion-app authentication broadcast are saved first, before
 * the registration check; all other work is skipped for an unregistered user. The rest is one
 * else-if chain on the action, so each broadcast runs at most one branch, and every action except
 * the companion authentication one is matched ignoring case.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.service.ActivityLocationWatchdogIntentService;
import com.lorvivel.android.service.DeviceStateMonitorService;
import com.lorvivel.android.service.commands.PushRegistrationCommand;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.SdkHelper;
import com.lorvivel.core.ServiceScheduler;
import com.lorvivel.core.SyncScheduler;

public class LorvivelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Tokens are saved only when the broadcast names this app's package as the authorized app,
        // and the action is compared case-sensitively.
        if (intent.getAction().equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP") && context.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {
            PreferencesManager.getInstance(context).saveAppToken(intent.getStringExtra("com.lorvivel.android.EXTRA_APP_ID"), intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN"));
            PreferencesManager.getInstance(context).setAccessToken(intent.getStringExtra("com.lorvivel.android.EXTRA_SDK_TOKEN"));
        }

        if (!SdkHelper.isRegistered(context)) {
            return;
        }

        String action = intent.getAction();

        // Companion-app authentication, boot and this app's own update restart the SDK; the
        // generic authentication action counts only when NetworkUtils.isCompanionApp is true. The
        // app id extra may be absent for the system actions.
        if (action.equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP") || (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE") && NetworkUtils.isCompanionApp(context)) ||  action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) || action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            ServiceScheduler.getInstance().restartSdk(context, intent.getStringExtra("com.lorvivel.android.EXTRA_APP_ID"));

        } else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
            // A removal that is part of an update is skipped; the update arrives as a replace
            // action instead.
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                LorvivelCoordinator.a(context);
            }

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_USER_LOGGED_OUT")) {
            // Acts only on logouts reported for another package; a logout naming this app is
            // ignored here.
            if (!context.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {
                LorvivelCoordinator.a(context);
            }

        } else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
            String packageName = intent.getDataString();
            // Only updates whose data string contains the Google Play services package schedule
            // data collection activation; other package updates are ignored.
            if (packageName != null && packageName.contains("com.google.android.gms")) {
                SdkHelper.scheduleDataCollectionActivation(context);
            }

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED")) {
            ServiceScheduler.getInstance().startCoordinator(context);

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED")) {
            // The sync source is read from the intent by NetworkUtils.
            SyncScheduler.sync(context, true, true, NetworkUtils.getSyncSource(intent));

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")){
            SdkHelper.handleEventRequest(context, intent);

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED")) {
            String regId = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID");
            PushRegistrationCommand.registerPush(context, intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"), regId);

        } else if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
            // Connectivity state is logged on every change, but the connected hook runs only when
            // a network is up.
            DeviceStateMonitorService.logConnectivityState(context, DeviceStateMonitorService.Source.onChange);
            if (NetworkUtils.isNetworkConnected(context)) {
                SdkHelper.onNetworkConnected(context);
            }

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_CALL_PERSON_FROM_NOTIFICATION_ACTION")){
            SdkHelper.openDialer(context, intent);

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_MESSAGE_PERSON_FROM_NOTIFICATION_ACTION")){
            SdkHelper.openSms(context, intent);

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_NETWORK_IS_ACTIVE")){
            ServiceScheduler.getInstance().refreshPlacesIfAuthorized(context);

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_CREATE_NODE_ON_NOTIFICATION_RECEIVED")) {
            SdkHelper.launchApp(context, intent);

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_WAITING") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_REQUEST") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_UPDATE_CARD_ON_NEW_NOTIFICATION")) {
            SdkHelper.broadcastIntent(context, intent, action);

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_FROM_DOZE")){
            // Reschedules the doze alarm before starting the watchdog service for this wake-up.
            NetworkUtils.scheduleDozeAlarm(context);
            context.startService(new Intent(context, ActivityLocationWatchdogIntentService.class));

        } else if (action.equalsIgnoreCase("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL")){
            SdkHelper.scheduleRawDataSync(context);

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION")) {
            SyncScheduler.sync(context, true, false, Consts.SyncSource.Authentication);
        }
    }
}
