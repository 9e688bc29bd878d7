/*
 * Records device state readings (location providers, Wi-Fi, Bluetooth, airplane mode, battery,
 * mobile data, connectivity, device on/off) in DeviceStateStore and the file log, and broadcasts
 * some of them through SensorsManager. Change-driven readings come from a ContentObserver on the
 * mobile_data setting and from LOG_DEVICE_STATE start commands whose extra names the relayed
 * system broadcast; both are tagged onChange. A repeating 12-hour alarm set in onCreate restarts
 * the service with LOG_ALL_DEVICE_STATES, which takes a snapshot of every state tagged continuous.
 * Each recorded value passes through logDeviceState, and onDestroy unregisters the observer and
 * cancels the alarm.
 */
package com.lorvivel.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.android.database.DeviceStateStore;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.NetworkUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateMonitorService extends Service {

	/**
	 * Tags each record with how it was obtained; its toString(), "continuous" or "onChange", is
	 * what the store and the log line receive.
	 */
	public enum Source {
		continuous, onChange
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// not an interactive service
		return null;
	}

	/**
	 * Bound to the main looper, so both onChange overloads run on the main thread. Only
	 * mobile_data values 1 and 0 produce a record and a network sensor broadcast; the default -1,
	 * returned when the setting is absent, ends the call with nothing done.
	 */
	private ContentObserver mobileDataObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			String mobileDataState = null;
			int mobileData;
			// Reads Settings.Secure below API 17 (JELLY_BEAN_MR1) and Settings.Global from it on;
			// onCreate and logMobileDataState use the same split, so the observed URI and the
			// value read come from the same table.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				mobileData = Settings.Secure.getInt(getContentResolver(), "mobile_data", -1);
			else
				mobileData = Settings.Global.getInt(getContentResolver(), "mobile_data", -1);

			if (mobileData == 1) {
				mobileDataState = "on";
				SensorsManager.getInstance().broadcastSensorState(DeviceStateMonitorService.this, SensorType.network, true);
			}
			else if (mobileData == 0) {
				mobileDataState = "off";
				SensorsManager.getInstance().broadcastSensorState(DeviceStateMonitorService.this, SensorType.network, false);
			}
			else
				return;

			logDeviceState(DeviceStateMonitorService.this, "mobileData", mobileDataState, Source.onChange);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		Uri mobileDataUri;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			mobileDataUri = Settings.Secure.getUriFor("mobile_data");
		else
			mobileDataUri = Settings.Global.getUriFor("mobile_data");
		// notifyForDescendants is false, so only changes to this exact setting URI reach the
		// observer.
		getContentResolver().registerContentObserver(mobileDataUri, false, mobileDataObserver);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent pi = createLogAllIntent();
		// A trigger time of 0 is already past, so the first snapshot fires at once and then every
		// 43,200,000 ms (12 hours), waking the device if it sleeps.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, TimeUnit.HOURS.toMillis(12), pi);
	}

	/**
	 * onDestroy rebuilds an intent with the same component, action and request code 0, so
	 * AlarmManager.cancel matches the alarm set in onCreate; FLAG_CANCEL_CURRENT cancels any
	 * earlier matching PendingIntent first.
	 */
	private PendingIntent createLogAllIntent() {
		Intent logAllIntent = new Intent(this, DeviceStateMonitorService.class);
		logAllIntent.setAction("com.lorvivel.LOG_ALL_DEVICE_STATES");
		return PendingIntent.getService(this, 0, logAllIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mobileDataObserver);
		// cancel "log all" pending intent
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent pi = createLogAllIntent();
		alarmManager.cancel(pi);
		pi.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes from a sticky restart; there is nothing to log, and START_STICKY
		// keeps the service restartable.
		if (intent == null)
			return START_STICKY;

		if ("com.lorvivel.LOG_DEVICE_STATE".equals(intent.getAction())) {
			// log event
			String actionName = intent.getStringExtra("com.lorvivel.EXTRA_ACTION_NAME");
			if (actionName == null)
				return START_STICKY;

			// Both stay null for an action no branch matches, and stateVal stays null for
			// in-between states such as WIFI_STATE_ENABLING or STATE_TURNING_ON; logDeviceState
			// then drops the record.
			String stateType = null;
			String stateVal = null;
			if (actionName.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locManager == null)
					return START_STICKY;

				stateType = "enabledLocationProviders";
				JSONArray enabledProviders = new JSONArray();
				List<String> enabledProvidersList = locManager.getProviders(true);
				if (enabledProvidersList != null && enabledProvidersList.size() > 0) {
					for (String provider: enabledProvidersList)
						enabledProviders.put(provider);
				}
				// Stored as a JSON array string, such as ["gps","network"] with two providers on,
				// or [] when none are or the list is null.
				stateVal = enabledProviders.toString();
				// The broadcast value comes from SensorsManager's own disconnection check, not
				// from the provider list just built.
				SensorsManager.getInstance().broadcastSensorState(this, SensorType.location, !SensorsManager.getInstance().isLocationDisconnected(this));
			}
			else if (actionName.equals(Intent.ACTION_SHUTDOWN)) {
				stateType = "device";
				stateVal = "off";
			}
			else if (actionName.equals(Intent.ACTION_BOOT_COMPLETED)) {
				stateType = "device";
				stateVal = "on";
			}
			else if (actionName.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// -1 is the default for a missing extra; it matches neither constant, so nothing
				// is logged or broadcast.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				stateType = "wifi";
				if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
					stateVal = "off";
					SensorsManager.getInstance().broadcastSensorState(this, SensorType.wifi, false);
				}
				else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					stateVal = "on";
					SensorsManager.getInstance().broadcastSensorState(this, SensorType.wifi, true);
				}
			}
			else if (actionName.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				stateType = "bluetooth";
				if (bluetoothState == BluetoothAdapter.STATE_OFF) {
					stateVal = "off";
					SensorsManager.getInstance().broadcastSensorState(this, SensorType.bluetooth, false);
				}
				else if (bluetoothState == BluetoothAdapter.STATE_ON) {
					stateVal = "on";
					SensorsManager.getInstance().broadcastSensorState(this, SensorType.bluetooth, true);
				}
			}
			else if (actionName.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				stateType = "airplaneMode";
				// Without this check the default false would be recorded as "off"; a missing extra
				// leaves stateVal null instead.
				if (intent.hasExtra("state"))
					stateVal = intent.getBooleanExtra("state", false) ? "on" : "off";
			}
			else if (actionName.equals(Intent.ACTION_BATTERY_LOW)) {
				stateType = "battery";
				stateVal = "low";
			}
			else if (actionName.equals(Intent.ACTION_BATTERY_OKAY)) {
				stateType = "battery";
				stateVal = "ok";
			}
			logDeviceState(this, stateType, stateVal, Source.onChange);
		}
		else if ("com.lorvivel.LOG_ALL_DEVICE_STATES".equals(intent.getAction())) {
			// log everything
			FileLogger.getInstance(this).logMessage("Info", "Logging all device states");

			// Each step writes its own record, so a step that returns early, such as one finding
			// no Bluetooth adapter, does not stop the later ones.
			logLocationProvidersState();
			logWifiState();
			logBluetoothState();
			logAirplaneModeState();
			logBatteryState();
			logMobileDataState();
			logConnectivityState(this, Source.continuous);
			logDeviceState(this, "device", "on", Source.continuous);
		}

		return START_STICKY;
	}

	/**
	 * Same read as the observer, but it only records the value, tagged continuous, and sends no
	 * sensor broadcast.
	 */
	private void logMobileDataState() {
		String mobileDataState = null;
		int mobileData;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			mobileData = Settings.Secure.getInt(getContentResolver(), "mobile_data", -1);
		else
			mobileData = Settings.Global.getInt(getContentResolver(), "mobile_data", -1);
		if (mobileData == 1)
			mobileDataState = "on";
		else if (mobileData == 0)
			mobileDataState = "off";
		else
			return;

		logDeviceState(this, "mobileData", mobileDataState, Source.continuous);
	}

	private void logBatteryState() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
		// anything; null means none is available.
		Intent batteryStatus = registerReceiver(null, ifilter);
		if (batteryStatus == null)
			return;

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// For example level 12 of scale 100 gives 0.12, recorded "low"; 15 of 100 gives 0.15f,
		// which is not below 0.15, so "ok".
		float ratio = (float) level / (float) scale;
		logDeviceState(this, "battery", ratio < 0.15 ? "low" : "ok", Source.continuous);
	}

	private void logAirplaneModeState() {
		boolean isAirplaneModeOn;
		// A missing setting defaults to 0 and is recorded as "off".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			isAirplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		else
			isAirplaneModeOn = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		logDeviceState(this, "airplaneMode", isAirplaneModeOn ? "on" : "off", Source.continuous);
	}

	private void logBluetoothState() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a default adapter no Bluetooth record is written in this snapshot.
		if (btAdapter == null)
			return;

		String bluetoothStateVal = "unknown";
		int bluetoothState = btAdapter.getState();
		// In-between states count as the state being entered, so TURNING_OFF records "off" and
		// TURNING_ON "on"; any other value records "unknown".
		if (bluetoothState == BluetoothAdapter.STATE_OFF || bluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
			bluetoothStateVal = "off";
		}
		else if (bluetoothState == BluetoothAdapter.STATE_ON || bluetoothState == BluetoothAdapter.STATE_TURNING_ON) {
			bluetoothStateVal = "on";
		}
		logDeviceState(this, "bluetooth", bluetoothStateVal, Source.continuous);
	}

	private void logWifiState() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String wifiStateVal = "unknown";
		int wifiState = wifiManager.getWifiState();
		// DISABLING counts as "off", ENABLING as "on", and WIFI_STATE_UNKNOWN or any other value
		// as "unknown".
		if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING) {
			wifiStateVal = "off";
		}
		else if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
			wifiStateVal = "on";
		}
		logDeviceState(this, "wifi", wifiStateVal, Source.continuous);
	}

	private void logLocationProvidersState() {
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locManager == null)
			return;

		String stateType = "enabledLocationProviders";
		JSONArray enabledProviders = new JSONArray();
		List<String> enabledProvidersList = locManager.getProviders(true);
		if (enabledProvidersList != null && enabledProvidersList.size() > 0) {
			for (String provider: enabledProvidersList)
				enabledProviders.put(provider);
		}
		String stateVal = enabledProviders.toString();
		logDeviceState(this, stateType, stateVal, Source.continuous);
	}

	@SuppressWarnings("deprecation")
	public static void logConnectivityState(Context context, DeviceStateMonitorService.Source source) {
		FileLogger logger = FileLogger.getInstance(context);
		logger.logMessage("Info", "logCurrentDataConnectivityState");

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		try {
			JSONObject telephonyState = new JSONObject();
			// Out of service when there is no active network, or when NetworkUtils finds it
			// neither connected nor with mobile data enabled; that record holds only serviceState
			// and roaming false.
			if (activeNetwork == null || (!NetworkUtils.isNetworkConnected(context) && !NetworkUtils.isMobileDataEnabled(context))) {
				telephonyState.put("serviceState", "outOfService");
				telephonyState.put("roaming", false);
			}
			else {
				telephonyState.put("serviceState", "inService");
				telephonyState.put("type", activeNetwork.getTypeName());
				String extraInfo = activeNetwork.getExtraInfo();
				// Removes every double quote, so "\"abc\"" becomes abc; a null extraInfo makes
				// org.json's put remove the key, leaving operatorName out.
				if (!TextUtils.isEmpty(extraInfo))
					extraInfo = extraInfo.replace("\"", "");
				telephonyState.put("operatorName", extraInfo);
				telephonyState.put("roaming", activeNetwork.isRoaming());
				logger.logMessage("Info", "logCurrentDataConnectivityState " + telephonyState.toString());
			}
			// Stored as the JSON object's string; a JSONException skips the record and only prints
			// the stack trace.
			logDeviceState(context, "telephonyServiceState", telephonyState.toString(), source);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * A null type or value is dropped without notice, which filters out unmatched readings;
	 * otherwise the store insert comes first, then a "DeviceState type:value:source" log line.
	 */
	public static void logDeviceState(Context context, String type, String value, DeviceStateMonitorService.Source source) {
		if (type == null || value == null)
			return;

		DeviceStateStore.getInstance().insertState(context, type, value, source.toString());
		FileLogger.getInstance(context).logMessage("Info", "DeviceState " + type + ":" +
				value + ":" + source.toString());
	}
}
