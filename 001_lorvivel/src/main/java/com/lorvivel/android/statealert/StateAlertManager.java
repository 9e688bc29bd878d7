/*
 * Handles runtime permission and location-state alerts for a logged-in user through a lazily
 * created singleton. It can ask an Activity for any permissions not yet granted, and it checks
 * fine-location permission and the system location setting, broadcasting STATE_ALERT intents to
 * the host receiver when either is missing. It also queues a request to StateAlertService to
 * remove a permission notification. SensorsManager supplies the location-mode check and the
 * location sensor broadcast, and most entry points do nothing unless EventBroadcasts reports an
 * active session.
 */
package com.lorvivel.android.statealert;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StateAlertService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.LorvivelEndpoints;
import com.lorvivel.command.UserSession;

import java.util.ArrayList;

public class StateAlertManager {

    private static StateAlertManager sInstance;

    public static StateAlertManager getInstance() {
        // Created lazily without locking, so it assumes callers run on a single thread such as the
        // main thread.
        if (sInstance == null) {
            sInstance = new StateAlertManager();
        }
        return sInstance;
    }

    /**
     * Returns true only when a system permission request was actually made. Below API 23, a null
     * or empty list, or a list that is already fully granted, returns false.
     */
    public boolean openPermissionDialog(Activity activity, String[] permissionList) {

        // request permissions only if current sdk version supports marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionList == null || permissionList.length == 0) {
            return false;
        }

        boolean requested;
        // collect the permissions that are not granted yet
        ArrayList<String> permissionListToAskFor = new ArrayList<>();
        for (String permission : permissionList) {
            int permissionCheck = ActivityCompat.checkSelfPermission(activity, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionListToAskFor.add(permission);
            }
        }

        if (!permissionListToAskFor.isEmpty()) {
            ActivityCompat.requestPermissions(activity,
                    permissionListToAskFor.toArray(new String[0]), 1789);

            requested = true;
        } else {
            //all permissions are already granted
            requested = false;
        }

        return requested;
    }

    public boolean handleLocationRequest(Context context) {
        if (context == null) return false;

        // The application context is used so the checks and broadcasts below do not keep the
        // caller's context alive.
        context = context.getApplicationContext();

        if (!EventBroadcasts.hasActiveSession(context)) {
            Logger.getInstance(context).log(Logger.Level.WARNING, Logger.Category.UTILS, Logger.Type.LOCATION, "StateAlertManager", "handleLocationRequest", "User isn't logged in");
            return false;
        }


        boolean isPermissionAllowed = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Starts as true so that, when the session defines no location permission, the result
        // depends on the fine-location grant alone.
        boolean isSystemLocatinOn = true;

        // Alerts are sent only when the user session defines a location permission; otherwise
        // neither broadcast goes out.
        if (isPermissionAvailable(context)) {
            if (!isPermissionAllowed) {  //notify the client that ACCESS_FINE_LOCATION isn't allowed
                Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
                intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Permission.ordinal());
                intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", Manifest.permission.ACCESS_FINE_LOCATION);

                // make broadcast explicit
                ComponentName cn = NetworkUtils.getHostStateReceiver(context);
                if (cn != null) {
                    intent.setComponent(cn);
                }

                context.sendBroadcast(intent);
            }

            if (SensorsManager.getInstance().isLocationDisconnected(context)) {
                isSystemLocatinOn = false;
                SensorsManager.getInstance().broadcastSensorState(context, SensorType.location, false);
            }

        }
        // Location is usable only if fine location is granted and the system location mode is not
        // off. For example, a granted permission with location turned off returns false after the
        // sensor alert is broadcast.
        return isPermissionAllowed && isSystemLocatinOn;
    }

    private boolean isPermissionAvailable(Context context) {
        return UserSession.getInstance(context).isLocationPermissionDefined();
    }

    /**
     * Asks the state alert service to remove the permission notification
     */
    public void removeNotification(Context context, String permission) {
        //build the state alert intent and put the action in the intent
        Intent stateAlertIntent = new Intent(context, StateAlertService.class);
        stateAlertIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Permission.ordinal());
        stateAlertIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", permission);
        // The remove flag set to true tells the service to clear the notification for this
        // permission instead of showing one.
        stateAlertIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", true);

        StateAlertService.enqueueStateAlert(context, stateAlertIntent);
    }

    public void displayPermissionOnFirstStart(Activity activity) {

        if (EventBroadcasts.hasActiveSession(activity)) { //check if user is logged in
            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.READ_PHONE_STATE);

            // The call-processing and audio permissions are added only in staging.
            if (LorvivelEndpoints.isStaging) {
                permissionList.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            // The boolean result is ignored, and nothing is asked when every listed permission is
            // already granted.
            getInstance().openPermissionDialog(activity, permissionList.toArray(new String[0])); //request the permissions not granted yet
        }
    }

}
