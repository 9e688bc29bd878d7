package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;

import com.lorvivel.command.MiscEventTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs one pressure reading, one ambient temperature reading and the battery temperature for each
 * intent, then blocks the worker thread until every registered sensor has sent its first event.
 */
public class PressureTrackerService
		extends IntentService {
	private volatile boolean pressureActive = false;
	private volatile boolean temperatureActive = false;
	private SensorManager sensorManager;

	private SensorEventListener pressureListener = new SensorEventListener() {
		@Override public final void onSensorChanged(SensorEvent event) {
			// Unregistering on the first event means only one sample is logged per intent.
			// Clearing the flag below releases the wait loop in onHandleIntent.
			sensorManager.unregisterListener(this);
			try {
				JSONObject valueObj = new JSONObject();
				valueObj.put("pressure", event.values[0]);

				MiscEventTable.getInstance().logEvent("pressure", valueObj, getApplicationContext());


			} catch (JSONException e) {
				// A JSON failure still falls through to clear the flag, so the wait loop ends even
				// when nothing was logged.
				e.printStackTrace();
			}


			pressureActive = false;
		}

		@Override public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {

		}
	};

	private SensorEventListener temperatureListener = new SensorEventListener() {
		@Override public final void onSensorChanged(SensorEvent event) {
			sensorManager.unregisterListener(this);
			try {
				JSONObject valueObj = new JSONObject();
				// Rounds to five decimal places. For example, 23.4567891 becomes 23.45679.
				valueObj.put("temperature", Math.round(event.values[0] * 100000d) / 100000d);
				MiscEventTable.getInstance().logEvent("ambient_temperature", valueObj, getApplicationContext());


			} catch (JSONException e) {
				e.printStackTrace();
			}


			temperatureActive = false;
		}

		@Override public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {

		}
	};

	public PressureTrackerService() {
		super("PressureTrackerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService reuses this instance and its listeners for queued intents, so the flags
		// are reset on every intent.
		pressureActive = false;
		temperatureActive = false;
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

		if (pressure != null) {
			pressureActive = true;
			sensorManager.registerListener(pressureListener, pressure, SensorManager.SENSOR_DELAY_FASTEST);
		}

		// TYPE_AMBIENT_TEMPERATURE exists only from API 14. Older devices wait for pressure alone.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Sensor temperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

			if (temperature != null) {
				temperatureActive = true;
				sensorManager.registerListener(temperatureListener, temperature, SensorManager.SENSOR_DELAY_FASTEST);
			}
		}

		// A null receiver returns the sticky battery intent without registering anything.
		Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus != null) {
			int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2. A missing
			// extra gives 0.0.
			float temperature = ((float) temp) / 10f;

			try {
				JSONObject valueObj = new JSONObject();
				valueObj.put("temperature", temperature);
				MiscEventTable.getInstance().logEvent("battery_temperature", valueObj, getApplicationContext());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}


		// wait until every registered sensor has reported once
		while (pressureActive || temperatureActive) {
			// If neither sensor exists, both flags are false and the loop exits at once.
			// Interrupts are ignored; only the listeners end the loop.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters again in case the service stops before a sensor reports. Any exception is
		// swallowed.
		try {
			if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null)
				sensorManager.unregisterListener(pressureListener);
		} catch (Exception e) {

		}

		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null)
				sensorManager.unregisterListener(temperatureListener);
		} catch (Exception e) {

		}
	}
}
