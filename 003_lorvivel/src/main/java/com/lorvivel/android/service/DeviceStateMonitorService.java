/*
 * Collects device state readings and stores each as a name/value pair with a source tag through
 * DeviceStateStore. The readings cover network, radios, battery, location providers, power modes,
 * storage and permission. Two paths feed it. A mobile-data settings observer and LOG_DEVICE_STATE
 * intents record single changes as onChange, while a LOG_ALL_DEVICE_STATES intent, as sent by the
 * device-state job, takes a continuous snapshot of every reading. Intents are handled on
 * BaseService's background thread through handleCommand2, while the observer runs on the main
 * looper. onCreate sets powerManager and registers the observer before any command can be handled.
 */
package com.lorvivel.android.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.database.DatabaseHelper2;
import com.lorvivel.android.database.DeviceStateStore;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.BackgroundRunner;
import com.lorvivel.command.SettingsStore;
import com.lorvivel.resources.sensors.SensorType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateMonitorService extends BaseService {

    /**
     * Watches the mobile_data setting and, besides storing the change, broadcasts the network
     * sensor state through SensorsManager.
     */
    private ContentObserver mobileDataObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback forwards here so both platform callbacks share one code
            // path.
            onChange(selfChange, null);
        };

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            int state;
            String value = null;

            // Before API 17 the setting is read from Settings.Secure, later from Settings.Global;
            // -1 is returned when the setting is absent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                state = android.provider.Settings.Secure.getInt(getContentResolver(), "mobile_data", -1);
            } else {
                state = android.provider.Settings.Global.getInt(getContentResolver(), "mobile_data", -1);
            }

            if (state == 1) {
                value = "on";
                SensorsManager.getInstance().broadcastSensorState(DeviceStateMonitorService.this, SensorType.network, true);
            } else if (state == 0) {
                value = "off";
                SensorsManager.getInstance().broadcastSensorState(DeviceStateMonitorService.this, SensorType.network, false);

            } else {
                // Any value other than 0 or 1, the -1 default included, is neither broadcast nor
                // stored.
                return;
            }

            logDeviceState2(DeviceStateMonitorService.this, "mobileData", value, Consts.Source.onChange);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Uri mobileDataUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mobileDataUri = android.provider.Settings.Secure.getUriFor("mobile_data");
        } else {
            mobileDataUri = Settings.Global.getUriFor("mobile_data");
        }
        // With notifyForDescendants false only the exact mobile_data URI fires the observer;
        // onDestroy unregisters it.
        getContentResolver().registerContentObserver(mobileDataUri, false, mobileDataObserver);

        // powerManager is assigned here and is read by the log methods for power states, which
        // only run from commands handled after onCreate.
        initPushKeepAlive();
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mobileDataObserver);
        super.onDestroy();
    }

    /**
     * System power service, read for battery optimization, interactive, idle and power-save
     * states.
     */
    private PowerManager powerManager;


    /**
     * Starts KeepAliveSyncIntentService only when SettingsStore holds a non-empty user id; with
     * none stored nothing is started.
     */
    private void initPushKeepAlive() {
        SettingsStore settingsStore = SettingsStore.getInstance(this.getApplicationContext());

        String userId = settingsStore.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(this, KeepAliveSyncIntentService.class);
            startService(intent);
        }
    }

    /**
     * Same mobile_data reading as the observer, but tagged continuous and without a sensor
     * broadcast.
     */
    private void updateMobileDataState() {

        int state;
        String value = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            state = android.provider.Settings.Secure.getInt(getContentResolver(), "mobile_data", -1);
        } else {
            state = android.provider.Settings.Global.getInt(getContentResolver(), "mobile_data", -1);
        }

        if (state == 1) {
            value = "on";
        } else if (state == 0) {
            value = "off";
        } else {
            return;
        }

        logDeviceState2(this, "mobileData", value, Consts.Source.continuous);
    }


    private void updateBatteryState() {

        String key = "battery";

        // A null receiver returns the last sticky battery broadcast without registering anything;
        // when there is none the result is null and nothing is stored.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (intent == null) {
            return;
        }

        String batteryLevel;

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fraction of full charge: level 12 with scale 100 gives 0.12, below 0.15, so "low"; level
        // 40 gives 0.40, so "ok".
        float battery = (float) level / scale;

        if (battery < 0.15) {
            batteryLevel = "low";
        } else {
            batteryLevel = "ok";
        }

        logDeviceState2(this, key, batteryLevel, Consts.Source.continuous);
    }

    private void updateAirplaneModeState() {

        String key = "airplaneMode";

        boolean isOn;

        // Before API 17 the flag is in Settings.System, afterwards in Settings.Global; a missing
        // setting reads as 0 and is stored as "off".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isOn = android.provider.Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        } else {
            isOn = android.provider.Settings.Global.getInt(this.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        }

        logDeviceState2(this, key, isOn ? "on" : "off", Consts.Source.continuous);
    }

    private void updateBluetoothState() {

        String key = "bluetooth";

        String bluetoothState;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Devices without Bluetooth have no default adapter, and then no bluetooth entry is
        // stored.
        if (bluetoothAdapter == null) {
            return;
        }

        int state = bluetoothAdapter.getState();
        // Transitional states count as the state being reached, so turning on is stored as "on"
        // and turning off as "off".
        switch (state) {
            // Bluetooth state enabled or turning on
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
                bluetoothState = "on";
                break;

            // Bluetooth state disabled or turning off
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                bluetoothState = "off";
                break;
            default:
                bluetoothState = "unknown";
                break;
        }

        logDeviceState2(this, key, bluetoothState, Consts.Source.continuous);
    }

    private void updateWifiState() {

        String key = "wifi";

        String wifiState;

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        int state = wifi.getWifiState();
        // Same mapping as Bluetooth: enabling counts as "on", disabling as "off", and any other
        // value, such as WIFI_STATE_UNKNOWN, as "unknown".
        switch (state) {

            // Wifi state enabled or enabling
            case WifiManager.WIFI_STATE_ENABLED:
            case WifiManager.WIFI_STATE_ENABLING:
                wifiState = "on";
                break;

            // Wifi state disabled or disabling
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_DISABLING:
                wifiState = "off";
                break;
            default:
                wifiState = "unknown";
                break;
        }
        logDeviceState2(this, key, wifiState, Consts.Source.continuous);
    }

    private void updateLocationProviders() {

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            return;
        }
        String key = "enabledLocationProviders";
        String providersString = null;
        JSONArray arrayPlaces = new JSONArray();
        // getProviders(true) returns only enabled providers, so the stored value is a JSON array
        // such as ["gps","network"], or "[]" when none are enabled.
        List<String> providers = locationManager.getProviders(true);

        if (providers != null && providers.size() > 0) {
            for (String provider : providers) {
                arrayPlaces.put(provider);
            }
        }
        providersString = arrayPlaces.toString();

        logDeviceState2(this, key, providersString, Consts.Source.continuous);
    }

    /**
     * Static so other components can store this reading with their own source. With an active
     * network, and telephony or network available per DeviceUtils, the JSON holds inService, the
     * network type name, the operator name and the roaming flag. Otherwise it holds outOfService
     * with roaming false.
     */
    public static void logTelephonyServiceState(Context context, Consts.Source source) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        JSONObject json = null;

        try {

            json = new JSONObject();

            if (activeNetwork != null && (DeviceUtils.isTelephonyAvailable(context) || DeviceUtils.isNetworkAvailable(context))) {

                String operatorName;

                json.put("serviceState", "inService");
                json.put("type", activeNetwork.getTypeName());

                operatorName = activeNetwork.getExtraInfo();
                if (!TextUtils.isEmpty(operatorName)) {
                    // Double quotes are stripped from the extra info; a null value leaves
                    // operatorName out, because JSONObject.put with null removes the key.
                    operatorName = operatorName.replace("\"", "");
                }
                json.put("operatorName", operatorName);

                json.put("roaming", activeNetwork.isRoaming());
            } else {

                json.put("serviceState", "outOfService");
                json.put("roaming", false);
            }

            logDeviceState2(context, "telephonyServiceState", json.toString(), source);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every reading in this service is stored through here, apart from storage data and location
     * permission. An entry with a null name or value is dropped silently; otherwise the name is
     * logged at debug and the pair is saved with the source's string form. Callers rely on the
     * null check to skip readings, as handleCommand2 does when a wifi or bluetooth extra is
     * transitional.
     */
    public static void logDeviceState2(Context context, String stateName, String stateValue, Consts.Source source) {

        if (stateName != null && stateValue != null) {

            Logger.log(context, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.STATE, "DeviceStateMonitorService", "logDeviceState()", "stateName: " + stateName);

            DeviceStateStore.getInstance().saveDeviceState(context, stateName, stateValue, source.toString());
        }
    }

    /**
     * Walks the whole app data directory, so the work runs on a new thread through
     * BackgroundRunner and handleCommand2 continues without waiting. It stores one JSON array
     * under "storageData". The array holds the lorvivel.db size in MB with its total row count,
     * followed by the summed size of every file under the data directory.
     */
    private void logStorageData(final Context context) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                JSONArray size_info = new JSONArray();

                // Database file size and row count
                File dbFile = context.getDatabasePath("lorvivel.db");
                String dbPath = dbFile.getPath();
                JSONObject db_info = DeviceStateMonitorService.this.buildSizeInfo(dbPath, dbFile.length(), true);

                try {
                    // If adding the row count fails, the database entry is still stored without
                    // it.
                    db_info.put("rows", DatabaseHelper2.getTotalRowCount(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                size_info.put(db_info);

                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    File workingDir = new File(packageInfo.applicationInfo.dataDir);
                    long total_folder_size = 0;
                    List<File> fileList = listFilesRecursive(workingDir);
                    // Only plain files are summed; directories contribute through the files
                    // listFilesRecursive finds inside them.
                    for (int i = 0; i < fileList.size(); i++) {
                        total_folder_size += fileList.get(i).length();
                    }

                    size_info.put(buildSizeInfo("totalFolderSize", total_folder_size, true));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                DeviceStateStore.getInstance().saveDeviceState(context, "storageData", size_info.toString(), Consts.Source.continuous.name());
            }
        };

        BackgroundRunner.getInstance().runOnNewThread(context, this.getClass().getSimpleName(), runnable);
    }

    private void logLocationPermission() {

        // 0 is PackageManager.PERMISSION_GRANTED; the result is saved as "true" or "false"
        // directly, without the debug log of logDeviceState2.
        boolean flag = ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0;

        DeviceStateStore.getInstance().saveDeviceState(this, "locationPermissionGranted", String.valueOf(flag), Consts.Source.continuous.name());
    }

    private void logBatteryOptimization(Consts.Source source){

        // The four power readings need API 23 and are skipped without an entry on older devices.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){

            logDeviceState2(this, "ignoringBatteryOptimization",
                    powerManager.isIgnoringBatteryOptimizations(getPackageName())?"on":"off", source);
        }
    }

    private void logDeviceInteractive(Consts.Source source){

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){

            logDeviceState2(this, "deviceInteractive",
                    powerManager.isInteractive()?"on":"off", source);
        }
    }

    private void logDeviceIdle(Consts.Source source){

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){

            logDeviceState2(this, "deviceIdle",
                    powerManager.isDeviceIdleMode()?"on":"off", source);
        }
    }

    private void logPowerSaveMode(Consts.Source source){

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){

            logDeviceState2(this, "devicePowerMode",
                    powerManager.isPowerSaveMode()?"on":"off", source);
        }
    }

    // Files report their size in MB rounded to three decimals
    private JSONObject buildSizeInfo(String name, long length, boolean is_file) {
        JSONObject file = new JSONObject();
        try {
            file = new JSONObject();
            file.put(is_file ? "file" : "db_table", name);
            // Files get MB rounded to three decimals: 1,500,000 bytes / 1,048,576 = 1.4305…, times
            // 1000 rounds to 1431, giving 1.431. With is_file false the raw length is stored under
            // "db_table" instead of "file".
            file.put("size", is_file ? Math.round((length / (1024.0 * 1024.0)) * 1000.0) / 1000.0 : length);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Depth-first list of every plain file under the directory. A null listFiles result adds
     * nothing, and an exception on one entry skips only that entry.
     */
    private List<File> listFilesRecursive(File directory) {

        ArrayList<File> files = new ArrayList<File>();
        File[] children = directory.listFiles();
        if (children != null) {
            for (File file : children) {
                try {
                    if (file.isDirectory()) {
                        files.addAll(listFilesRecursive(file));
                    } else {
                        files.add(file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return files;
    }

    /**
     * Runs on BaseService's background thread. LOG_DEVICE_STATE carries the original broadcast
     * action in EXTRA_ACTION_NAME and becomes at most one onChange entry. LOG_ALL_DEVICE_STATES
     * takes the full continuous snapshot. A null intent, as after a sticky restart, or any other
     * action does nothing.
     */
    @Override
    protected void handleCommand2(Intent intent) {

        if (intent == null) {
            return;
        }

        if("com.lorvivel.LOG_DEVICE_STATE".equals(intent.getAction())){

            String actionName = intent.getStringExtra("com.lorvivel.EXTRA_ACTION_NAME");
            if (actionName == null){
                return;
            }

            String key = null;
            String value = null;
            // fire stays true for every recognised action even when value stays null, and
            // logDeviceState2 then drops the entry.
            boolean fire = true;

            if (actionName.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                key = "enabledLocationProviders";

                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    return;
                }

                JSONArray arrayPlaces = new JSONArray();
                List<String> providers = locationManager.getProviders(true);

                if (providers != null && providers.size() > 0) {
                    for (String provider : providers) {
                        arrayPlaces.put(provider);
                    }
                }
                value = arrayPlaces.toString();

                // broadcast new state for now on
                SensorsManager.getInstance().broadcastSensorState(this, SensorType.location, !SensorsManager.getInstance().isLocationDisconnected(this));

            } else if (actionName.equals(Intent.ACTION_SHUTDOWN)) {

                key = "device";
                value = "off";

            } else if (actionName.equals(Intent.ACTION_BOOT_COMPLETED)) {

                key = "device";

                value = "on";

            } else if (actionName.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                // check for extra data
                int wifiStateExtra = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE, -1);

                key = "wifi";

                // check if extra data exists and is turning off
                if (wifiStateExtra == WifiManager.WIFI_STATE_DISABLED) {

                    value = "off";
                    SensorsManager.getInstance().broadcastSensorState(DeviceStateMonitorService.this, SensorType.wifi, false);

                    // check if extra data exists and is turning on
                } else if (wifiStateExtra == WifiManager.WIFI_STATE_ENABLED) {

                    value = "on";
                    SensorsManager.getInstance().broadcastSensorState(DeviceStateMonitorService.this, SensorType.wifi, true);
                }

            } else if (actionName.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // check for extra data
                int wifiStateExtra = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, -1);

                key = "bluetooth";

                // check if extra data exists and is turning off
                if (wifiStateExtra == BluetoothAdapter.STATE_OFF) {

                    value = "off";
                    SensorsManager.getInstance().broadcastSensorState(DeviceStateMonitorService.this, SensorType.bluetooth, false);

                    // check if extra data exists and is starting on
                } else if (wifiStateExtra == BluetoothAdapter.STATE_ON) {

                    value = "on";
                    SensorsManager.getInstance().broadcastSensorState(DeviceStateMonitorService.this, SensorType.bluetooth, true);
                }

            } else if (actionName.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {

                key = "airplaneMode";

                // Without a "state" extra the value stays null and nothing is stored; leaving
                // airplane mode also forces a server sync.
                if (intent.hasExtra("state")) {

                    boolean active = intent.getBooleanExtra("state", false);

                    value = active ? "on" : "off";

                    if (!active) {
                        // sync with server on exit airplane mode change
                        DataCollectionUtils.syncWithServerIfNecessary2(this.getApplicationContext(),true, false, Consts.SyncSource.SyncAirplaneModeNotActive);
                    }
                }

            } else if (actionName.equals(Intent.ACTION_BATTERY_LOW)) {

                // Low and okay battery broadcasts map straight to "low" and "ok", matching the
                // labels updateBatteryState derives from the charge fraction.
                String batteryLevel = "low";

                key = "battery";
                value = batteryLevel;

            } else if (actionName.equals(Intent.ACTION_BATTERY_OKAY)) {

                String batteryLevel = "ok";

                key = "battery";
                value = batteryLevel;

            } else {

                // Unrecognised action names store no entry.
                fire = false;
            }

            if (fire) {
                logDeviceState2(this, key, value, Consts.Source.onChange);
            }

        } else if ("com.lorvivel.LOG_ALL_DEVICE_STATES".equals(intent.getAction())){

            // Each reading is independent and stored as it is taken, so one skipped reading does
            // not stop the rest. logStorageData finishes later on its own thread, and "device" =
            // "on" is written on every snapshot.
            updateLocationProviders();
            updateWifiState();
            updateBluetoothState();
            updateAirplaneModeState();
            updateBatteryState();
            updateMobileDataState();
            DeviceStateMonitorService.logTelephonyServiceState(this, Consts.Source.continuous);

            DeviceStateMonitorService.logDeviceState2(this, "device", "on", Consts.Source.continuous);
            logStorageData(this);
            logLocationPermission();
            logBatteryOptimization(Consts.Source.continuous);
            logPowerSaveMode(Consts.Source.continuous);
            logDeviceIdle(Consts.Source.continuous);
            logDeviceInteractive(Consts.Source.continuous);
        }
    }
}
