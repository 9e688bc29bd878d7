package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;

import com.lorvivel.android.database.DataRecorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records battery temperature and one reading each from the pressure and ambient temperature
 * sensors. The worker thread is held until every registered sensor has reported.
 */
public class PressureTrackerService extends IntentService {
    public PressureTrackerService() {
        super("PressureTrackerService");
    }

    private volatile boolean pressureWaiting = false;
    private volatile boolean temperatureWaiting = false;
    private SensorManager sensorManager;
    @Override
    protected void onHandleIntent(Intent intent) {
        // The flags are reset on each intent because the same instance handles intents one after
        // another.
        pressureWaiting = false;
        temperatureWaiting = false;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if(sensor != null){
            // The flag is set before registering, so a fast first callback clearing it cannot be
            // overwritten afterwards.
            pressureWaiting = true;
            sensorManager.registerListener(pressureListener,sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // TYPE_AMBIENT_TEMPERATURE exists only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if(sensor != null){
                temperatureWaiting = true;
                sensorManager.registerListener(temperatureListener,sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        // A null receiver returns the sticky battery broadcast without registering anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent != null) {
            int rawTemp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 becomes 31.5.
            float temp = rawTemp / 10f;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("temperature", temp);
                DataRecorder.getInstance().record("battery_temperature", jsonObject, getApplicationContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // wait until each registered listener has received one reading
        while (pressureWaiting || temperatureWaiting) {
            try {
                // Polls every 100 ms. The listeners clear the flags from their callbacks.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
    private SensorEventListener pressureListener=new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Unregistering first keeps this to a single recorded reading.
            sensorManager.unregisterListener(this);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pressure",event.values[0]);

                DataRecorder.getInstance().record("pressure", jsonObject, getApplicationContext());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Cleared only after recording, so the wait loop ends after the record call has
            // returned.
            pressureWaiting = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private SensorEventListener temperatureListener=new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            sensorManager.unregisterListener(this);

            try {
                JSONObject jsonObject = new JSONObject();
                // For example, 23.4567891 becomes 23.45679.
                double temperature = Math.round(event.values[0] * 100000d) / 100000d; // round to 5 digits
                jsonObject.put("temperature", temperature);

                DataRecorder.getInstance().record("ambient_temperature", jsonObject, getApplicationContext());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            temperatureWaiting = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Unregisters any listener still attached if a reading never arrived. Each call sits in its
     * own try, so a failure on the first still lets the second run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                sensorManager.unregisterListener(pressureListener);
            }
        }
        catch (Exception ex) {
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
                    sensorManager.unregisterListener(temperatureListener);
                }
            }
        }
        catch (Exception ex) {
        }
    }
}
