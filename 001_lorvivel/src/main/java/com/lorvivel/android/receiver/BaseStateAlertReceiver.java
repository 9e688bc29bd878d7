/*
 * Receives state-alert broadcasts and routes them by an int extra holding a LorvivelStateAlert
 * ordinal. Permission alerts and sensor alerts each pass a logged-in check and a UserSession flag.
 * When the library is set to handle the alert itself, the original extras are forwarded to
 * StateAlertService; otherwise the subclass is told through one of the abstract callbacks. Other
 * ordinals, including the None default, are ignored.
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
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.UserSession;

public abstract class BaseStateAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Values are compared by ordinal, so sender and receiver rely on the same
        // LorvivelStateAlert order; a missing extra defaults to None and matches neither branch.
        int stateType = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal());

        if (stateType == Consts.LorvivelStateAlert.Permission.ordinal()) {
            parseMissingPermission(context, intent);
        } else if (stateType == Consts.LorvivelStateAlert.Sensor.ordinal()) {
            parseSensorStatusChanged(context, intent);
        }
    }

    /**
     * Nothing happens beyond a log line unless a session is active and fine location is not
     * granted; the check is made for fine location whatever name the info extra carries.
     */
    private void parseMissingPermission(final Context context, final Intent origIntent) {
        String permissionName = origIntent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
        boolean loggedIn = EventBroadcasts.hasActiveSession(context);
        if (!loggedIn || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BaseStateAlertReceiver", "parseMissingPermission()", "User logged in = " + loggedIn + " or/and permission already granted");
        } else {
            // With state-alert handling on, the dialog flag picks between the alert service and
            // the never-ask-again callback; with it off, the plain missing-permission callback
            // runs.
            if (UserSession.getInstance(context).getLorvivelHandlesStateAlert()) {
                if (UserSession.getInstance(context).getShouldDisplayPermissionLocationDialog()) {
                    Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BaseStateAlertReceiver", "parseMissingPermission()", "Display permission dialog: " + permissionName);
                    startAlertService(context, origIntent);
                } else {
                    Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BaseStateAlertReceiver", "parseMissingPermission()", "Wont show permission dialog: " + permissionName);
                    onDetectedMissingPermissionAfterUserPressedNeverAskAgain(context, permissionName);
                }
            } else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BaseStateAlertReceiver", "parseMissingPermission()", "Call onDetectedMissingPermission with " + permissionName);
                onDetectedMissingPermission(context, permissionName);
            }
        }
    }

    /**
     * Only acts with an active session; the info extra is a sensor index, -1 when absent, resolved
     * to a name for logging and to a SensorType for the callback.
     */
    private void parseSensorStatusChanged(final Context context, final Intent origIntent) {
        Logger logger = Logger.getInstance(context.getApplicationContext());
        boolean loggedIn = EventBroadcasts.hasActiveSession(context);
        if (loggedIn) {
            String sensorName = SensorsManager.getInstance().getSensorName(origIntent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1));
            // When sensor alerts are enabled the service gets the alert; otherwise the subclass
            // receives the sensor type and the remove-notification flag, which defaults to false.
            if (UserSession.getInstance(context).isSensorStateAlert()) {
                logger.log(Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BaseStateAlertReceiver", "parseSensorStatusChanged()", sensorName + " disabled, lorvivel handles it");
                startAlertService(context, origIntent);
            } else {
                logger.log(Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BaseStateAlertReceiver", "parseSensorStatusChanged()", sensorName + " disabled, lorvivel doesn't handling it");
                onSensorStateChanged(context, SensorsManager.getInstance().getSensorType(origIntent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1)),
                        origIntent.getBooleanExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false));
            }
        } else {
            logger.log(Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BaseStateAlertReceiver", "parseSensorStatusChanged()", "user not logged in");
        }
    }

    /**
     * Copies every extra of the received intent, including the state type and info, into an
     * explicit intent for StateAlertService so it sees the same values.
     */
    private void startAlertService(Context context, Intent intent) {
        Intent alertServiceIntent = new Intent(context, StateAlertService.class);
        alertServiceIntent.putExtras(intent);
        StateAlertService.enqueueStateAlert(context, alertServiceIntent);
    }

    /**
     * Called when a permission is missing. Override this method to handle the missing permission.
     *
     * @param context
     * @param what    the missing permission
     */
    public abstract void onDetectedMissingPermission(Context context, String what);

    /**
     * Called when a permission is missing and the permission dialog won't be displayed.
     *
     * @param context
     * @param what    the missing permission
     */
    public abstract void onDetectedMissingPermissionAfterUserPressedNeverAskAgain(Context context, String what);

    /**
     * Called when sensor alerts are not handled by the service; removeNotification comes from the
     * intent and is false when absent.
     */
    public abstract void onSensorStateChanged(Context context, SensorType sensor, boolean removeNotification);
}
