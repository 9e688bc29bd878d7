package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.lorvivel.core.MiscEventTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot sampler started by the alarm. It records battery temperature, then a single pressure
 * reading and a single ambient temperature reading where those sensors exist.
 */
public class PressureTrackerService extends IntentService {

    public PressureTrackerService() {
        super("PressureTrackerService");
    }

    private volatile boolean pressureListening = false;
    private volatile boolean temperatureListening = false;

    private SensorManager sensorManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        // The flags are reset on every run. Each listener clears its own flag after its first
        // reading.
        pressureListening = false;
        temperatureListening = false;

        sensorManager = ((SensorManager) getSystemService(SENSOR_SERVICE));
        final Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressure != null) {
            pressureListening = true;
            sensorManager.registerListener(pressureListener, pressure, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // TYPE_AMBIENT_TEMPERATURE exists from API 14 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final Sensor temperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (temperature != null) {
                temperatureListening = true;
                sensorManager.registerListener(temperatureListener, temperature, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }


        // A null receiver returns the current sticky battery intent without registering anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        //log the battery temperature:
        if (batteryIntent != null) {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, e.g. 305 becomes 30.5. A missing
            // extra is recorded as 0.0.
            int temp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            float temperature = ((float) temp) / 10f;
            try {
                JSONObject eventValue = new JSONObject();
                eventValue.put("temperature", temperature);
                MiscEventTable.getInstance().insertEvent("battery_temperature", eventValue, getApplicationContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //wait until each registered sensor has reported one measurement:
        while (pressureListening || temperatureListening) {
            try {
                // Keeps onHandleIntent from returning, because the service is destroyed and its
                // listeners removed once it returns.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }


    }

    private SensorEventListener pressureListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Unregistering first limits this listener to one reading per run.
            sensorManager.unregisterListener(this);
            //log the pressure as sent
            try {
                JSONObject eventValue = new JSONObject();
                eventValue.put("pressure", event.values[0]);
                MiscEventTable.getInstance().insertEvent("pressure", eventValue, getApplicationContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            pressureListening = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private SensorEventListener temperatureListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            sensorManager.unregisterListener(this);
            //log the ambient temperature as sent
            try {
                JSONObject eventValue = new JSONObject();
                // Rounds to five decimal places, e.g. 21.1234567 becomes 21.12346.
                eventValue.put("temperature", Math.round(event.values[0] * 100000.0) / 100000.0);
                MiscEventTable.getInstance().insertEvent("ambient_temperature", eventValue, getApplicationContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            temperatureListening = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void onDestroy() {
        // Both listeners are removed here as well. Any error while doing so is ignored.
        super.onDestroy();

        try {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                sensorManager.unregisterListener(pressureListener);
            }
        } catch (Exception e) {
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
                    sensorManager.unregisterListener(temperatureListener);
                }
            }
        } catch (Exception e) {
        }
    }
}
