/*
 * Decodes state-alert broadcasts and either forwards them to StateAlertService or hands them to
 * the subclass through its abstract callbacks. onReceive picks the permission path or the sensor
 * path by comparing an int extra with LorvivelStateAlert ordinals. Any other value, including the
 * None default used when the extra is missing, is ignored. Both paths act only while a user is
 * logged in.
 */
package com.lorvivel.android.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StateAlertService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.utils.AppStateHelper;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.command.SettingsStore;

public abstract class BaseStateAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra holds an enum ordinal, so senders must use the same LorvivelStateAlert
        // ordering. A missing extra yields None and matches neither branch.
        int alertType = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal());
        if (alertType == Consts.LorvivelStateAlert.Permission.ordinal()) {
            parseMissingPermission(context, intent);
        } else if (alertType == Consts.LorvivelStateAlert.Sensor.ordinal()) {
            parseSensorStatusChanged(context, intent);
        }
    }

    public abstract void onDetectedMissingPermission(Context context, String permissionName);

    public abstract void onDetectedMissingPermissionAfterUserPressedNeverAskAgain(Context context, String permissionName);

    public abstract void onSensorStateChanged(Context context, SensorType sensorType, boolean removeNotification);

    private void parseMissingPermission(Context context, Intent intent) {
        String permissionName = intent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
        boolean isUserLoggedIn = AppStateHelper.isUserLoggedIn(context);
        // Only fine location is checked here, whatever permission name the intent carries. The
        // name is only logged and passed on.
        if (isUserLoggedIn && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // There are three outcomes. If the permission was never requested,
            // onDetectedMissingPermission is called. If it was requested and may be asked again,
            // the service shows the dialog. If it was requested and may not be asked again, the
            // never-ask-again callback is called.
            if (SettingsStore.getInstance(context).hasRequestedPermission()) {

                if (SettingsStore.getInstance(context).canAskPermissionAgain()) {
                    Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, BaseStateAlertReceiver.class.getSimpleName(), "parseMissingPermission()", "Display permission dialog: " + permissionName);
                    // Permission doesn't exist. Let the StateAlertService handle it
                    startAlertService(context, intent);
                } else {
                    Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, BaseStateAlertReceiver.class.getSimpleName(), "parseMissingPermission()", "Wont show permission dialog: " + permissionName);
                    onDetectedMissingPermissionAfterUserPressedNeverAskAgain(context, permissionName);
                }
            } else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, BaseStateAlertReceiver.class.getSimpleName(), "parseMissingPermission()", "Call onDetectedMissingPermission with " + permissionName);
                onDetectedMissingPermission(context, permissionName);
            }
        } else {
            // This is reached when no user is logged in or the permission is already granted. It
            // only logs and calls no callback.
            StringBuilder log = new StringBuilder();
            log.append("User logged in = ").append(isUserLoggedIn).append(" or/and permission already granted");
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, BaseStateAlertReceiver.class.getSimpleName(), "parseMissingPermission()", log.toString());
        }
    }

    private void parseSensorStatusChanged(Context context, Intent intent) {
        Logger logger = Logger.getInstance(context.getApplicationContext());
        if (!AppStateHelper.isUserLoggedIn(context)) {
            logger.log(Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, BaseStateAlertReceiver.class.getSimpleName(), "parseSensorStatusChanged()", "user not logged in");
            return;
        }

        // On this path the info extra is read as an int sensor id, while the permission path reads
        // it as a string name.
        String sensorName = SensorsManager.getInstance().getSensorName(intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1));
        // When the sensors are handled internally the service gets the intent. Otherwise the
        // subclass gets the SensorType and the remove-notification flag, which defaults to false.
        if (SettingsStore.getInstance(context).isLorvivelHandlingSensors()) {
            logger.log(Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, BaseStateAlertReceiver.class.getSimpleName(), "parseSensorStatusChanged()", sensorName + " disabled, lorvivel handles it");
            // Lorvivel handles the sensor change. Let the StateAlertService handle it
            startAlertService(context, intent);
        } else {
            logger.log(Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, BaseStateAlertReceiver.class.getSimpleName(), "parseSensorStatusChanged()", sensorName + " disabled, lorvivel doesn't handling it");
            // Lorvivel SDK doesn't control this sensor. passing the message to the client
            onSensorStateChanged(context, SensorsManager.getInstance().getSensorType(intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1)), intent.getBooleanExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false));
        }
    }


    private void startAlertService(Context context, Intent intent) {
        Intent sensorStateChangedFromReceiver = new Intent(context, StateAlertService.class);
        // putExtras copies every extra of the received intent, including the alert type and info,
        // but not its action.
        sensorStateChangedFromReceiver.putExtras(intent);
        context.startService(sensorStateChangedFromReceiver);
    }
}
