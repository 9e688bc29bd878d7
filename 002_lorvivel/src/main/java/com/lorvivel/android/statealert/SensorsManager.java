/*
 * Checks whether Wi-Fi, mobile data, location and Bluetooth are switched off, reports each one
 * that is off as a state-alert broadcast, and maps list positions to a sensor's settings action,
 * name or type. A single eagerly created instance holds a map from each sensor type to the Android
 * settings screen action that lets the user turn that sensor back on. notifyDisabledSensors runs
 * the four checks and calls broadcastSensorState for each one that fails. The broadcast carries
 * both the alert kind and the sensor as enum ordinals, so receivers must decode them against the
 * same enum order.
 */
package com.lorvivel.android.statealert;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.core.NetworkUtils;

import java.util.HashMap;

public class SensorsManager {

	private static SensorsManager sInstance = new SensorsManager();
	/**
	 * Filled once in the constructor with four entries; the lookup methods treat list positions as
	 * SensorType ordinals and use this map's size as their bound.
	 */
	private HashMap<SensorType, String> sensors = new HashMap<SensorType, String>();

	public static SensorsManager getInstance() {
		return sInstance;
	}

	private SensorsManager() {
		sensors.put(SensorType.wifi, android.provider.Settings.ACTION_WIFI_SETTINGS);
		// Mobile data is mapped to the general settings screen rather than to a screen for data
		// alone.
		sensors.put(SensorType.network, android.provider.Settings.ACTION_SETTINGS);
		sensors.put(SensorType.location, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		sensors.put(SensorType.bluetooth, android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
	}

	public void notifyDisabledSensors(Context c) {
		// Each check is independent, so one call can send up to four broadcasts; the false
		// argument asks receivers to show the alert, not remove it.
		if (!NetworkUtils.isWifiEnabled(c)) {
			broadcastSensorState(c, SensorType.wifi, false);
		}

		if (!NetworkUtils.isMobileDataEnabled(c)) {
			broadcastSensorState(c, SensorType.network, false);
		}

		if (isLocationDisconnected(c)) {
			broadcastSensorState(c, SensorType.location, false);
		}

		if (!NetworkUtils.isBluetoothEnabled()) {
			broadcastSensorState(c, SensorType.bluetooth, false);
		}
	}

	public String getSensorAction(int listPositionIndexAsOrdinal) {
		if (listPositionIndexAsOrdinal >= 0 && listPositionIndexAsOrdinal <= sensors.size()) {
			// Indexes SensorType.values() directly, so the position is read as an ordinal; a type
			// with no map entry yields null.
			return sensors.get(SensorType.values()[listPositionIndexAsOrdinal]);
		}
		return null;
	}

	public String getSensorName(SensorType sensorType) {
		return sensorType.name();
	}

	public String getSensorName(int listPositionIndexAsOrdinal) {
		if (listPositionIndexAsOrdinal >= 0 && listPositionIndexAsOrdinal <= sensors.size()) {
			// Scans only the mapped types, so an ordinal whose type has no map entry returns null
			// even though the enum has it.
			for (SensorType sensorType : sensors.keySet()) {
				if (listPositionIndexAsOrdinal == sensorType.ordinal()) {
					return sensorType.name();
				}
			}
		}
		return null;
	}

	public SensorType getSensorType(int listPositionIndexAsOrdinal) {
		if (listPositionIndexAsOrdinal >= 0 && listPositionIndexAsOrdinal <= sensors.size()) {
			for (SensorType sensorType : sensors.keySet()) {
				if (listPositionIndexAsOrdinal == sensorType.ordinal()) {
					return sensorType;
				}
			}
		}
		return null;
	}

	public void broadcastSensorState(Context c, SensorType sensorType, boolean removeNotification) {
		Intent notificationIntent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
		notificationIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT",
				Consts.LorvivelStateAlert.Sensor.ordinal());
		// the sensor is sent as its enum ordinal
		notificationIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO",
				sensorType.ordinal());
		notificationIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION",
				removeNotification);
		c.sendBroadcast(notificationIntent);
	}

	@SuppressWarnings("deprecation")
	public boolean isLocationDisconnected(Context context) {
		boolean isDisconnected = false;
		// API 19 added LOCATION_MODE; older releases only expose the comma-separated list of
		// allowed providers, where an empty value means no provider is on.
		if (Build.VERSION.SDK_INT >= 19) {
			// a missing setting counts as location off
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;

			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(),
						Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			isDisconnected = (locationMode == Settings.Secure.LOCATION_MODE_OFF);
		} else {
			isDisconnected = TextUtils.isEmpty(Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
		}
		return isDisconnected;
	}
}
