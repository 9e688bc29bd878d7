/*
 * Dispatches SDK and system broadcasts. The authentication-by-app action first stores credentials
 * when this package is named as the authorized app, and every later branch requires a logged-in
 * user. An if-else chain matches the action, so only the first matching branch runs. The branches
 * cover session resets on authentication, boot and self-upgrade, coordination on package removal
 * or another app's logout, gms updates, sync requests, event and push registration, notification
 * actions and network activity. Every match except the first one ignores case.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.database.DeviceStateStore;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.AppStateHelper;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.command.LorvivelManager;
import com.lorvivel.command.SendPushRegistrationIdCommand;
import com.lorvivel.command.SettingsStore;

public class LorvivelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // This runs before the login check, so credentials are saved whatever the login state is.
        if (intent.getAction().equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP")) {

            // Store the credentials when this app is the authorized one
            if (context.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {

                SettingsStore.getInstance(context).setAppCredentials(
                        intent.getStringExtra("com.lorvivel.android.EXTRA_APP_ID"),
                        intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN")
                );

                SettingsStore.getInstance(context).setSdkToken(intent.getStringExtra("com.lorvivel.android.EXTRA_SDK_TOKEN"));
            }
        }

        if (!AppStateHelper.isUserLoggedIn(context)) {
            return;
        }
        String action = intent.getAction();

        // The plain authentication action resets the session only when DeviceUtils reports the app
        // authorized. The by-app variant resets it with no such check.
        if (action.equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP") ||
                (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE") && DeviceUtils.isAppAuthorized(context)) ||
                action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) ||
                action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {

            // The app id extra is read for every action in this group. System broadcasts such as
            // boot do not set it, so null is passed for them.
            LorvivelManager.getInstance().resetSession(context, intent.getStringExtra("com.lorvivel.android.EXTRA_APP_ID"));
            if (action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                DeviceStateStore.getInstance().recordChange(context, "upgradeApp", DeviceUtils.getDeviceId(), Consts.Source.onChange.name());

                // restart lorvivel service after the package update
                Intent serviceIntent = new Intent(context, LorvivelService.class);
                // The restart passes the stored foreground setting along with command 56.
                serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
                serviceIntent.putExtra("activate_foreground", SettingsStore.getInstance(context).isForegroundActivated());
                context.startService(serviceIntent);
            }
            // This is recorded for every action in this branch, after any restart. Concatenating
            // with "" turns the pedometer state into a string.
            DeviceStateStore.getInstance().recordChange(context, "canUseCustomPedometer", SettingsStore.getInstance(context).getCustomPedometerState() + "", Consts.Source.onChange.name());

        } else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
            // Ignore removals that are part of a package update
            boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!isReplacing) {
                LorvivelCoordinator.startCoordination(context);
            }
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_USER_LOGGED_OUT")) {
            // A logout broadcast naming another app starts coordination, while one naming this
            // package is ignored.
            if (!context.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {
                LorvivelCoordinator.startCoordination(context);
            }
        } else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {

            // The data string is a package URI such as package:<name>, which is why contains is
            // used and not equals.
            String packageName = intent.getDataString();
            if (packageName != null) {

                // handle the update of Google Play services
                if(packageName.contains("com.google.android.gms")) {
                    // Only updates whose data string contains the gms package are handled. All
                    // other package replacements fall through with no action.
                    AppStateHelper.handleGmsUpdated(context);
                }
            }

        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED")) {
            LorvivelManager.getInstance().startCoordinator(context);
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED")) {
            // Unlike the post-authentication sync below, the third argument is true here and the
            // sync source is taken from the intent.
            DataCollectionUtils.syncWithServerIfNecessary2(context, true, true, DeviceUtils.getSyncSource(intent));
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")) {
            AppStateHelper.handleRegisterEvent(context, intent);
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED")) {
            String registrationId = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID");
            // The registration id and the authorized-app extra are passed on as they arrive, and
            // either may be null if the extra is missing.
            SendPushRegistrationIdCommand.startPushRegistration(context, intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"), registrationId);
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_CALL_PERSON_FROM_NOTIFICATION_ACTION")) {
            AppStateHelper.handleCallPerson(context, intent);
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_MESSAGE_PERSON_FROM_NOTIFICATION_ACTION")) {
            AppStateHelper.handleMessagePerson(context, intent);
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_NETWORK_IS_ACTIVE")) {
            LorvivelManager.getInstance().updatePlaceClustersIfAllowed(context);
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_CREATE_NODE_ON_NOTIFICATION_RECEIVED")) {
            AppStateHelper.handleCreateNode(context, intent);
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_WAITING") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_REQUEST") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_UPDATE_CARD_ON_NEW_NOTIFICATION")) {
            // The three notification actions share one handler, which receives the action string
            // so it can tell them apart.
            AppStateHelper.handleNotificationAction(context, intent, action);
        } else if(action.equalsIgnoreCase("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL")) {
            AppStateHelper.handleSdkAuthenticated(context);
        } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION")) {
            // The sync source is fixed to Authentication, and the third argument is false.
            DataCollectionUtils.syncWithServerIfNecessary2(context, true, false, Consts.SyncSource.Authentication);
        }
    }
}
