/*
 * Coordinates runtime permission requests and location availability alerts. openPermissionDialog
 * asks the activity to request only the permissions not yet granted, and the results come back
 * under request code 1789. For a registered app, handleLocationRequest broadcasts a permission
 * alert when fine location is not granted, and a location sensor alert through SensorsManager when
 * location is off, then returns whether location can be used. removeNotification starts
 * StateAlertService with the remove flag set instead of broadcasting.
 */
package com.lorvivel.android.statealert;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StateAlertService;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.LorvivelHelper;

import java.util.ArrayList;

public class StateAlertManager {

	private static StateAlertManager sInstance;

	public static StateAlertManager getInstance() {
		// Created on first use; the class holds no state, so one instance serves every caller.
		if (sInstance == null) {
			sInstance = new StateAlertManager();
		}
		return sInstance;
	}

	public boolean openPermissionDialog(Activity activity, String[] permissions) {
		boolean requestedPermission = false;
		// runtime permissions exist from Marshmallow on
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Null or empty input, or any release before M, returns false without requesting
			// anything.
			if (permissions != null && permissions.length != 0) {

				ArrayList<String> permissionListToRequest = new ArrayList<String>();

				// add only the permissions that hasn't been granted
				for (String permission : permissions) {
					if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
						permissionListToRequest.add(permission);
					}
				}

				// only request permission if the list is not empty
				if (!permissionListToRequest.isEmpty()) {
					requestedPermission = true;
					// The request is asynchronous: true only means a dialog was asked for, and the
					// outcome reaches the activity's result callback under code 1789.
					ActivityCompat.requestPermissions(activity, permissionListToRequest.toArray(new String[0]),
							1789);
				}
			}
		}
		return requestedPermission;
	}

	public boolean handleLocationRequest(Context context) {
		// An unregistered app skips every check and reports location as usable.
		if (!LorvivelHelper.isRegistered(context)) {
			return true;
		}

		int checkSelfPermission = ActivityCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION);

		boolean isLocationPermitted = checkSelfPermission == PackageManager.PERMISSION_GRANTED;

		if (!isLocationPermitted) {
			// notify user about location permission
			Intent notificationIntent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
			// Here the info extra is the permission name string, while sensor alerts put an int
			// ordinal under the same key, so receivers must branch on the alert kind before
			// reading it.
			notificationIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT",
					Consts.LorvivelStateAlert.Permission.ordinal());
			notificationIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO",
					Manifest.permission.ACCESS_FINE_LOCATION);
			context.sendBroadcast(notificationIntent);
		}

		// Checked even after a permission failure, so both alerts can go out; location being off
		// forces false even when permission is granted.
		if (SensorsManager.getInstance().isLocationDisconnected(context)) {
			SensorsManager.getInstance().broadcastSensorState(context, SensorType.location, false);
			isLocationPermitted = false;
		}

		return isLocationPermitted;
	}

	public void removeNotification(Context context, String state) {
		// remove notification from status bar
		Intent notificationIntent = new Intent(context, StateAlertService.class);
		// Uses the same extras as the permission alert in handleLocationRequest, with the remove
		// flag true, and delivers them to StateAlertService directly rather than as a broadcast.
		notificationIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT",
				Consts.LorvivelStateAlert.Permission.ordinal());
		notificationIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", state);
		notificationIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", true);
		context.startService(notificationIntent);
	}

	public void displayPermissionOnFirstStart(Activity activity) {
		// Nothing is requested before registration, and the result of openPermissionDialog is not
		// used.
		if (LorvivelHelper.isRegistered(activity)) {
			ArrayList<String> permissionList = new ArrayList<String>();
			permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			permissionList.add(Manifest.permission.READ_PHONE_STATE);

			// When ApiConfig.debugMode is set, the call and audio permissions are requested along
			// with location and phone state.
			if (ApiConfig.debugMode) {
				permissionList.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
				permissionList.add(Manifest.permission.RECORD_AUDIO);
			}

			StateAlertManager.getInstance().openPermissionDialog(activity,
					permissionList.toArray(new String[0]));
		}
	}

}
