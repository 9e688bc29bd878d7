/*
 * Keeps an eagerly created singleton that maps four SensorType values (wifi, network, location,
 * bluetooth) to the system settings action strings that open their screens. notifyDisabledSensors
 * checks each of these radios or services through NetworkUtils or isLocationDisconnected and, for
 * each one that is off, calls broadcastSensorState. That method sends a state-alert broadcast only
 * while a session is active, targeting the host's receiver when one is registered. The id-based
 * lookups treat an int id as a SensorType ordinal.
 */
package com.lorvivel.android.statealert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.NetworkUtils;

import java.util.HashMap;

public class SensorsManager {

    private HashMap<SensorType, String> sensors;

    /**
     * Created at class load, so getInstance never returns null and needs no synchronisation.
     */
    private static SensorsManager sInstance = new SensorsManager();

    public static SensorsManager getInstance() {
        return sInstance;
    }

    private SensorsManager() {
        sensors = new HashMap<>();
        sensors.put(SensorType.wifi, "android.settings.WIFI_SETTINGS");
        sensors.put(SensorType.network, "android.settings.SETTINGS");
        sensors.put(SensorType.location, "android.settings.LOCATION_SOURCE_SETTINGS");
        sensors.put(SensorType.bluetooth, "android.settings.BLUETOOTH_SETTINGS");
    }

    public void notifyDisabledSensors(Context context) {
        if (!NetworkUtils.isWifiEnabled(context)) {     // notify if WIFI is disabled
            // The false flag sends an alert that asks for a notification to be shown, not removed.
            broadcastSensorState(context, SensorType.wifi, false);
        }

        if (!NetworkUtils.isMobileDataEnabled(context)) {     // notify if MOBILE_DATA is disabled
            broadcastSensorState(context, SensorType.network, false);
        }

        if (isLocationDisconnected(context)) {    // notify if LOCATION is disabled
            broadcastSensorState(context, SensorType.location, false);
        }

        if (!NetworkUtils.isBluetoothEnabled()) {    // notify if BLUETOOTH is disabled
            broadcastSensorState(context, SensorType.bluetooth, false);
        }
    }

    public String getSensorAction(int id) {
        // The bound accepts ids 0 through sensors.size() inclusive, and the id indexes
        // SensorType.values() directly. A type without a map entry yields null.
        if (id >= 0 && id <= sensors.size()) {
            return sensors.get(SensorType.values()[id]);
        }

        return null;
    }

    public String getSensorName(SensorType type) {
        return type.name();
    }

    public String getSensorName(int id) {
        if (id >= 0 && id <= sensors.size()) {
            // Only mapped types are scanned, so an ordinal in range whose type has no map entry
            // returns null.
            for (SensorType currSensor : sensors.keySet())
                if (id == currSensor.ordinal())
                    return currSensor.name();
        }
        return null;
    }

    public SensorType getSensorType(int id) {
        if (id >= 0 && id <= sensors.size()) {
            for (SensorType currSensor : sensors.keySet())
                if (id == currSensor.ordinal())
                    return currSensor;
        }
        return null;
    }

    public void broadcastSensorState(Context context, SensorType sensorType, boolean removeNotification) {

        // Without a context or an active session, nothing is sent.
        if (context != null && EventBroadcasts.hasActiveSession(context)) { //send broadcast to mainly the client to notify about the sensor state
            // The alert kind is the Sensor constant's ordinal, and the info extra is the sensor
            // type's ordinal, so receivers must decode both as enum positions.
            int enumOrdinal = Consts.LorvivelStateAlert.Sensor.ordinal();
            Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
            intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", enumOrdinal);
            intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", sensorType.ordinal());
            intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", removeNotification);

            // make broadcast explicit
            ComponentName cn = NetworkUtils.getHostStateReceiver(context.getApplicationContext());
            if (cn != null) {
                // If no host state receiver is found, the intent is sent as an implicit broadcast
                // on its action alone.
                intent.setComponent(cn);
            }

            context.sendBroadcast(intent);
        }
    }

    public boolean isLocationDisconnected(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // If the setting is missing, locationMode stays 0. That equals LOCATION_MODE_OFF,
                // so a missing setting is reported as disconnected.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                // Disconnected
                return true;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat, a null or empty allowed-providers list means location is off.
            if (TextUtils.isEmpty(locationProviders)) {
                //  Disconnected
                return true;
            }
        }
        return false;
    }
}
