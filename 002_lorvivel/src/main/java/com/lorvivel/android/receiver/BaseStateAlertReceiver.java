/*
 * Sorts state-alert broadcasts into missing-permission and sensor-change cases and passes each
 * either to StateAlertService, which gets every extra of the broadcast, or to one of three
 * abstract callbacks that subclasses implement. The choice depends on whether the user is
 * registered, on the isSdkHandlingStateAlert preference and, for permissions, on whether the
 * location dialog may still be shown. Each path also writes an info line to the file log.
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
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.SdkHelper;

public abstract class BaseStateAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The alert type arrives as an enum ordinal, so sender and receiver must share the order
        // of Consts.LorvivelStateAlert; a missing extra defaults to None, and None or any other
        // unmatched value is ignored.
        int alertTypeInt = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal());
        if (alertTypeInt == Consts.LorvivelStateAlert.Permission.ordinal()) {
            parseMissingPermission(context, intent);

        } else if (alertTypeInt == Consts.LorvivelStateAlert.Sensor.ordinal()) {
            parseSensorStatusChanged(context, intent);
        }
    }

    /**
     * Notify when application has some permission missing
     */
    public abstract void onDetectedMissingPermission(Context context, String permissionName);

    /**
     * Notify when application has some permission missing after user pressed "never ask again"
     */
    public abstract void onDetectedMissingPermissionAfterUserPressedNeverAskAgain(Context context, String permissionName);

    /**
     * Notify when detected sensor has changed
     */
    public abstract void onSensorStateChanged(Context context, SensorType sensorType, boolean enabledSensor);

    private void parseMissingPermission(final Context context, Intent intent) {
        String permissionName = intent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
        // Only fine location is checked, whatever permission name the extra carries; that name is
        // only logged and passed to the callbacks. If the user is not registered or the permission
        // is granted, nothing is reported.
        if (SdkHelper.isRegistered(context)
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (PreferencesManager.getInstance(context).isSdkHandlingStateAlert()) {
                //the SDK will display a notification, letting the user know the permission  is missing
                if (PreferencesManager.getInstance(context).shouldDisplayLocationDialog()) {
                    FileLogger.getInstance(context).logMessage("Info",
                            "Acme detected that a permission "+permissionName+" is missing. Acme will take care of this missing permission by displaying a notification to the user, when pressing on that push, a permission dialog will be opened in a transparent activity");
                    startAlertService(context, intent);
                } else {
                    FileLogger.getInstance(context).logMessage("Info",
                                "Acme detected that a permission "+permissionName+" is missing. A notification will NOT be displayed since the user pressed 'Never ask again' checkbox.");
                    onDetectedMissingPermissionAfterUserPressedNeverAskAgain(context, permissionName);
                }
            } else {
                FileLogger.getInstance(context).logMessage("Info",
                        "Acme detected that a permission "+permissionName+" is missing, letting your receiver know when a permission is missing. " +
                                "If you wish to let Acme handle permission missing by communicate with your user, remove LorvivelApiClient.enableLorvivelStateAlert(false) in your code, since the default is true, you don't need to call LorvivelApiClient.enableLorvivelStateAlert(true)");
                // The subclass gets the permission name exactly as sent, which is null if the
                // extra is absent.
                onDetectedMissingPermission(context, permissionName);
            }

        } else {
            FileLogger.getInstance(context).logMessage("Info", "parseMissingPermission - user is not logged in(" + !SdkHelper.isRegistered(context) + ") or/and location permission is already granted");
        }
    }

    private void parseSensorStatusChanged(final Context context, Intent intent) {
        if (SdkHelper.isRegistered(context)) {
            // The sensor id defaults to -1 when the extra is missing; SensorsManager maps the id
            // to the name used in the log and to the SensorType passed to the callback.
            String sensorName = SensorsManager.getInstance().getSensorName(intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1));
            if (PreferencesManager.getInstance(context).isSdkHandlingStateAlert()) {
                FileLogger.getInstance(context).logMessage("Info",
                        "Acme detected that "+sensorName+" sensor is disabled, Acme will take care of this disabled sensor by displaying a notification to the user, when pressing on that push, a permission dialog will be opened in a transparent activity");
                startAlertService(context, intent);
            } else {
                FileLogger.getInstance(context).logMessage("Info",
                        "Acme detected that "+sensorName+" sensor is disabled, If you wish to let Acme handle disabled sensor by  communicate with your user, remove LorvivelApiClient.enableLorvivelStateAlert(false) in your code, since the default is true, you don't need to call LorvivelApiClient.enableLorvivelStateAlert(true)");
                // The boolean handed to the callback as enabledSensor is read from the
                // remove-notification extra, defaulting to false.
                onSensorStateChanged(context, SensorsManager.getInstance().getSensorType(intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1)), intent.getBooleanExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false));
            }
        } else {
            FileLogger.getInstance(context).logMessage("Info", "parseSensorStatusChanged - user is not logged in.");
        }
    }

    private void startAlertService(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, StateAlertService.class);
        // Copies every extra, including the alert type and state info, so the service sees the
        // same data the receiver did.
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }
}
