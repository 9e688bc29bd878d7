package com.lorvivel.android.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lorvivel.core.MiscEventTable;
import com.lorvivel.core.NetworkUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long-running service that records the call broadcasts as misc events (the manifest's receivers
 * store screen, power, Bluetooth and headset ones). It also owns the repeating pressure sampling
 * alarm.
 */
public class MiscEventsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle e = intent.getExtras();
            // The event key is the last dot-separated segment of the action, e.g.
            // "android.intent.action.SCREEN_ON" gives "SCREEN_ON".
            String eventKey = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (e != null && e.size() > 0) {
                JSONObject value = new JSONObject();
                // Each extra becomes one JSON field. A failing put only skips that extra, and the
                // event is still inserted.
                for (String key : e.keySet()) {
                    try {
                        Object obj = e.get(key);
                        // A Bluetooth device extra is flattened into name, mac, uuids, type and
                        // device class fields instead of being stored under its own key.
                        if (obj instanceof BluetoothDevice){
                            BluetoothDevice btDevice = (BluetoothDevice) obj;
                            value.put("name", btDevice.getName());
                            value.put("mac", btDevice.getAddress());
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                value.put("uuids", Arrays.toString(btDevice.getUuids()));
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                                value.put("type", btDevice.getType());
                            value.put("device", btDevice.getBluetoothClass().getDeviceClass());
                            continue;
                        }
                        // ignoring initial sticky broadcast to prevent 'fake' event registration (without user interaction)
                        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && eventReceiver.isInitialStickyBroadcast()) {
                            continue;
                        }
                        // Null extras and extras whose text is empty are dropped.
                        if (obj == null || "".equals(obj.toString())) {
                            continue;
                        }
                        value.put(key, obj);
                    } catch (JSONException e1) {
                        Log.w("MiscEventsService", "Failed adding test event extra (" + key + ") to event value [" + e1.getMessage() + "]");
                    }
                }
                MiscEventTable.getInstance().insertEvent(eventKey, value, getApplicationContext());
            } else {
                // Broadcasts without extras are still recorded, with a null value.
                MiscEventTable.getInstance().insertEvent(eventKey, null, getApplicationContext());
            }
        }
    };

    private PendingIntent getPressureTrackerIntent(){

        Intent i = new Intent(this, PressureTrackerService.class);

        // AlarmManager.cancel matches by intent equality, so the PendingIntent rebuilt in
        // onDestroy still cancels the alarm set in onStartCommand.
        return PendingIntent.getService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(eventReceiver);
        stopService(new Intent(this, GPSListenerService.class));
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(getPressureTrackerIntent());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_VIEW);
        // Call-related actions are only listened for when the permission is already held at start
        // time.
        if (NetworkUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE))
            intentFilter.addAction("android.intent.action.PHONE_STATE");
        if (NetworkUtils.hasPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS))
            intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(eventReceiver, intentFilter);
        startService(new Intent(this, GPSListenerService.class));

        //start tracking pressure and battery temperature:
        SensorManager sensorManager = ((SensorManager)getSystemService(SENSOR_SERVICE));

        final Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (pressure != null) {
            PendingIntent i = getPressureTrackerIntent();
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The RTC alarm fires immediately, then every 60,000 ms (1000 * 60). RTC does not wake
            // the device, so samples pause while it sleeps.
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000 * 60, i);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
