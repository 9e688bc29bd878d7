/*
 * Gathers device and app state snapshots as ContentValues rows built by
 * DeviceStateTableHandler.createValues, each row holding a state name, a string value and a Source
 * name. The single-state builders return a row, or null when the system service or data they need
 * is absent. logDeviceState2 calls most of them and adds wifi, location permission and carrier
 * rows. It then drops the nulls, inserts the batch, writes a separate storage row and records the
 * run time in UserSession. telephonyServiceValues can also be called on its own and, with
 * forceSave, inserts its row at once through logStateValues, which also logs the state name.
 */
package com.lorvivel.command;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build.VERSION;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Settings.Global;
import android.support.v4.app.ActivityCompat;
import android.support.v4.net.ConnectivityManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts.Source;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;
import com.lorvivel.android.utils.Logger.Type;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStateReporter {
    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * BATTERY_CHANGED intent without listening for later ones; returns null when no such intent is
     * available.
     */
    static ContentValues batteryValues(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra("level", -1);
            // The value is "low" when level/scale is under 0.15 and "ok" otherwise: level 10 of
            // scale 100 gives 0.10 and "low", while level 15 gives exactly 0.15, which is not
            // below the threshold, so "ok".
            return DeviceStateTableHandler.createValues("battery", (((float) level) / ((float) batteryIntent.getIntExtra("scale", -1))) < 0.15f ? "low" : "ok", Source.continuous.name());
        }
        return null;
    }

    /**
     * The "airplane_mode_on" key is read from Settings.System before API 17 and from
     * Settings.Global from 17 on; a missing key or a null resolver counts as "off", so a row is
     * always returned.
     */
    static ContentValues airplaneModeValues(Context context) {
        boolean airplaneMode = false;
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        if (contentResolver != null) {
            if (VERSION.SDK_INT < 17) {
                if (Settings.System.getInt(contentResolver, "airplane_mode_on", 0) == 1) {
                    airplaneMode = true;
                }
            } else if (Global.getInt(contentResolver, "airplane_mode_on", 0) == 1) {
                airplaneMode = true;
            }
        }
        return DeviceStateTableHandler.createValues("airplaneMode", airplaneMode ? "on" : "off", Source.continuous.name());
    }

    /**
     * Returns null when the device has no Bluetooth adapter; any state other than the four listed
     * below stays "unknown".
     */
    static ContentValues bluetoothValues(Context context) {
        context.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        int state = adapter.getState();
        String bluetoothState = "unknown";
        // 10 = off, 13 = turning off, 12 = on, 11 = turning on
        if (state == 10 || state == 13) {
            bluetoothState = "off";
        } else if (state == 12 || state == 11) {
            bluetoothState = "on";
        }
        return DeviceStateTableHandler.createValues("bluetooth", bluetoothState, Source.continuous.name());
    }

    /**
     * Stores the names of the enabled location providers as a JSON array string, such as
     * ["gps","network"]; if the lookup throws or finds none, the value is "[]". Returns null only
     * when LocationManager is unavailable.
     */
    static ContentValues locationProvidersValues(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService("location");
        if (locationManager != null) {
            JSONArray providers = new JSONArray();
            List<String> enabledProviders = null;
            try {
                enabledProviders = locationManager.getProviders(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (enabledProviders != null && enabledProviders.size() > 0) {
                for (String provider : enabledProviders) {
                    providers.put(provider);
                }
            }
            return DeviceStateTableHandler.createValues("enabledLocationProviders", providers.toString(), Source.continuous.name());
        }
        return null;
    }

    /**
     * Builds one "telephonyServiceState" row whose value is a JSON object with serviceState,
     * roaming and background_data, plus the network type name and operatorName when in service.
     * Returns null if ConnectivityManager is unavailable or a JSON put throws; source fills the
     * row's source column.
     */
    public static ContentValues telephonyServiceValues(Context context, Source source, boolean forceSave) {
        context = context.getApplicationContext();
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService("connectivity");
        if (connManager != null) {
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            try {
                JSONObject telephonyJson = new JSONObject();
                // Out of service when there is no active network, or when both NetworkUtils checks
                // are false; one true check is enough to reach the in-service branch, which reads
                // netInfo.
                if (netInfo == null || (!NetworkUtils.isNetworkAvailable2(context) && !NetworkUtils.isMobileDataEnabled(context))) {
                    telephonyJson.put("serviceState", "outOfService");
                    telephonyJson.put("roaming", false);
                } else {
                    telephonyJson.put("serviceState", "inService");
                    telephonyJson.put("type", netInfo.getTypeName());
                    String network = netInfo.getExtraInfo();
                    if (!TextUtils.isEmpty(network)) {
                        // Quote marks are stripped, so an extra info of "\"MyNet\"" is stored as
                        // MyNet; a null extra info leaves operatorName out, because JSONObject.put
                        // with a null value removes the key.
                        network = network.replace("\"", "");
                    }
                    telephonyJson.put("operatorName", network);
                    telephonyJson.put("roaming", netInfo.isRoaming());
                }
                String backgroundData;
                // From API 24, background data is reported only for a metered active network, as
                // the restrict-background status named after the ConnectivityManager constants; an
                // unlisted code keeps its number, so 4 gives "NEW RESTRICTION ID 4".
                if (VERSION.SDK_INT >= 24) {
                    if (ConnectivityManagerCompat.isActiveNetworkMetered(connManager)) {
                        int restrictBackgroundStatus = ConnectivityManagerCompat.getRestrictBackgroundStatus(connManager);
                        switch (restrictBackgroundStatus) {
                            case 1:
                                backgroundData = "RESTRICT_BACKGROUND_STATUS_DISABLED";
                                break;
                            case 2:
                                backgroundData = "RESTRICT_BACKGROUND_STATUS_WHITELISTED";
                                break;
                            case 3:
                                backgroundData = "RESTRICT_BACKGROUND_STATUS_ENABLED";
                                break;
                            default:
                                backgroundData = "NEW RESTRICTION ID " + restrictBackgroundStatus;
                                break;
                        }
                    } else {
                        backgroundData = "NOT METERED NETWORK OR NO CONNECTION";
                    }
                } else {
                    // Before API 24 the value is inferred from a fresh active-network read:
                    // connected maps to DISABLED, not connected to ENABLED, and no network keeps
                    // the default text.
                    backgroundData = "NOT METERED NETWORK OR NO CONNECTION";
                    netInfo = connManager.getActiveNetworkInfo();
                    if (netInfo != null) {
                        backgroundData = netInfo.isConnected() ? "RESTRICT_BACKGROUND_STATUS_DISABLED" : "RESTRICT_BACKGROUND_STATUS_ENABLED";
                    }
                }
                telephonyJson.put("background_data", backgroundData);
                ContentValues contentValues = DeviceStateTableHandler.createValues("telephonyServiceState", telephonyJson.toString(), source.name());
                // With forceSave the row is logged and inserted here; the same row is returned
                // either way.
                if (forceSave) {
                    logStateValues(context, contentValues);
                }
                return contentValues;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Writes one "storageData" row straight to the table. Its value is a JSON array with the
     * database file's path, size in MB and row count, followed by a "totalFolderSize" entry that
     * sums every file under the app's data directory.
     */
    private static void logStorageState(Context context) {
        context = context.getApplicationContext();
        JSONArray folderData = new JSONArray();
        long totalSize = 0;
        File dbFile = context.getDatabasePath("the_lorvivel.db");
        // A database file that does not exist has length 0, so it is reported with size 0.0.
        JSONObject dbFileData = fileSizeInfo(dbFile.getPath(), dbFile.length());
        try {
            dbFileData.put("rows", LorvivelDatabaseHelper.getTotalRowCount(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        folderData.put(dbFileData);
        try {
            // If the package lookup throws, the array holds only the database entry.
            List<File> folderFiles = listFilesRecursive(new File(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir));
            for (int i = 0; i < folderFiles.size(); i++) {
                totalSize += folderFiles.get(i).length();
            }
            folderData.put(fileSizeInfo("totalFolderSize", totalSize));
        } catch (NameNotFoundException e2) {
            e2.printStackTrace();
        }
        ContentValues storageState = DeviceStateTableHandler.createValues("storageData", folderData.toString(), Source.continuous.name());
        DeviceStateTableHandler.getInstance().insert(context, storageState);
    }

    /**
     * Collects a batch of state rows and inserts them together. The group from location providers
     * through deviceInteractive is gathered only when UserSession's background-log-force flag is
     * set, while location permission, wifi and carrier info are gathered on every call.
     */
    public static void logDeviceState2(Context context) {
        context = context.getApplicationContext();
        // The capacity is only a sizing hint; null entries are added for unavailable states and
        // removed before the insert.
        List<ContentValues> stateContentValues = new ArrayList(14);
        ContentValues deviceStateNetworkValues;
        if (UserSession.getInstance(context).getShouldSendBackgroundLogForce()) {
            stateContentValues.add(locationProvidersValues(context));
            stateContentValues.add(bluetoothValues(context));
            stateContentValues.add(airplaneModeValues(context));
            stateContentValues.add(batteryValues(context));
            // mobile_data is read from Settings.Secure before API 17 and from Settings.Global from
            // 17 on; -1 marks a missing key or resolver and adds a null entry instead of a row.
            int mobileDataState = -1;
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            if (contentResolver != null) {
                if (VERSION.SDK_INT < 17) {
                    mobileDataState = Settings.Secure.getInt(contentResolver, "mobile_data", -1);
                } else {
                    mobileDataState = Global.getInt(contentResolver, "mobile_data", -1);
                }
            }
            if (mobileDataState == 1) {
                deviceStateNetworkValues = DeviceStateTableHandler.createValues("mobileData", "on", Source.continuous.name());
            } else if (mobileDataState == 0) {
                deviceStateNetworkValues = DeviceStateTableHandler.createValues("mobileData", "off", Source.continuous.name());
            } else {
                deviceStateNetworkValues = null;
            }
            stateContentValues.add(deviceStateNetworkValues);
            // forceSave is false here, so this row goes in with the batch instead of being
            // inserted on its own.
            stateContentValues.add(telephonyServiceValues(context, Source.continuous, false));
            stateContentValues.add(DeviceStateTableHandler.createValues("device", "on", Source.continuous.name()));
            Source source = Source.continuous;
            PowerManager pm;
            // Each of the four PowerManager states needs API 23 and a PowerManager, or a null
            // entry is added and later removed. source is reset to continuous before each block,
            // so every one of these rows carries "continuous".
            if (VERSION.SDK_INT < 23) {
                deviceStateNetworkValues = null;
            } else {
                pm = (PowerManager) context.getApplicationContext().getSystemService("power");
                if (pm == null) {
                    deviceStateNetworkValues = null;
                } else {
                    deviceStateNetworkValues = DeviceStateTableHandler.createValues("ignoringBatteryOptimization", pm.isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName()) ? "on" : "off", source.name());
                }
            }
            stateContentValues.add(deviceStateNetworkValues);
            source = Source.continuous;
            if (VERSION.SDK_INT < 23) {
                deviceStateNetworkValues = null;
            } else {
                pm = (PowerManager) context.getApplicationContext().getSystemService("power");
                if (pm == null) {
                    deviceStateNetworkValues = null;
                } else {
                    deviceStateNetworkValues = DeviceStateTableHandler.createValues("devicePowerMode", pm.isPowerSaveMode() ? "on" : "off", source.name());
                }
            }
            stateContentValues.add(deviceStateNetworkValues);
            source = Source.continuous;
            if (VERSION.SDK_INT < 23) {
                deviceStateNetworkValues = null;
            } else {
                pm = (PowerManager) context.getApplicationContext().getSystemService("power");
                if (pm == null) {
                    deviceStateNetworkValues = null;
                } else {
                    deviceStateNetworkValues = DeviceStateTableHandler.createValues("deviceIdle", pm.isDeviceIdleMode() ? "on" : "off", source.name());
                }
            }
            stateContentValues.add(deviceStateNetworkValues);
            source = Source.continuous;
            if (VERSION.SDK_INT < 23) {
                deviceStateNetworkValues = null;
            } else {
                pm = (PowerManager) context.getApplicationContext().getSystemService("power");
                if (pm == null) {
                    deviceStateNetworkValues = null;
                } else {
                    deviceStateNetworkValues = DeviceStateTableHandler.createValues("deviceInteractive", pm.isInteractive() ? "on" : "off", source.name());
                }
            }
            stateContentValues.add(deviceStateNetworkValues);
        }
        // Stored as "true" or "false"; checkSelfPermission returns 0, PERMISSION_GRANTED, when the
        // permission is held.
        stateContentValues.add(DeviceStateTableHandler.createValues("locationPermissionGranted", String.valueOf(ActivityCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == 0), Source.continuous.name()));
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager != null) {
            int wifiLevel = wifiManager.getWifiState();
            String wifiState = "unknown";
            // WifiManager states 0 and 1 are disabling and disabled, and 2 and 3 are enabling and
            // enabled; 4, the unknown state, keeps "unknown".
            if (wifiLevel == 1 || wifiLevel == 0) {
                wifiState = "off";
            } else if (wifiLevel == 3 || wifiLevel == 2) {
                wifiState = "on";
            }
            deviceStateNetworkValues = DeviceStateTableHandler.createValues("wifi", wifiState, Source.continuous.name());
        } else {
            deviceStateNetworkValues = null;
        }
        stateContentValues.add(deviceStateNetworkValues);
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService("phone");
        CarrierInfo carrierInfo;
        // In TelephonyManager, phone type 1 is GSM and 2 is CDMA; any other type, such as none or
        // SIP, uses the base CarrierInfo.
        switch (telephonyManager.getPhoneType()) {
            case 1:
                carrierInfo = new GsmCarrierInfo(context.getApplicationContext());
                break;
            case 2:
                carrierInfo = new NetworkOperatorInfo(context.getApplicationContext());
                break;
            default:
                carrierInfo = new CarrierInfo(context.getApplicationContext());
                break;
        }
        stateContentValues.add(DeviceStateTableHandler.createValues("carrierInfo", carrierInfo.toJson().toString(), Source.continuous.name()));
        // Each remove(null) drops one null and returns true, so the empty loop repeats until no
        // null is left and insertAll gets only real rows.
        while (stateContentValues.remove(null)) {
        }
        // The batch and the storage row are written first, and KEY_LOG_DEVICE_STATE is set only
        // after both inserts return.
        DeviceStateTableHandler.getInstance().insertAll(context, stateContentValues);
        logStorageState(context);
        UserSession.getInstance(context).setLongValue("KEY_LOG_DEVICE_STATE", System.currentTimeMillis());
    }

    /**
     * Does nothing for a null row, so a builder's null result can be passed straight in; otherwise
     * it logs the row's state_name at debug level and inserts the row.
     */
    public static void logStateValues(Context context, ContentValues stateContentValues) {
        if (stateContentValues != null) {
            context = context.getApplicationContext();
            Logger.log(context, Level.DEBUG, Category.SERVICE, Type.STATE, "DeviceStateMonitorService", "logDeviceState()", "stateName: " + stateContentValues.getAsString("state_name"));
            DeviceStateTableHandler.getInstance().insert(context, stateContentValues);
        }
    }

    /**
     * Builds {"file": name, "size": MB}, where size is the byte count divided by 1048576 and
     * rounded to three decimals: 1,000,000 bytes gives 0.953674..., which times 1000 rounds to
     * 954, so 0.954.
     */
    private static JSONObject fileSizeInfo(String name, long length) {
        JSONObject info = new JSONObject();
        try {
            info = new JSONObject();
            info.put("file", name);
            info.put("size", ((double) Math.round((((double) length) / 1048576.0d) * 1000.0d)) / 1000.0d);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns every non-directory file below folder, descending into subdirectories. listFiles
     * gives null for a non-directory or on an I/O error, which yields an empty list, and an entry
     * that throws is skipped after its trace is printed.
     */
    private static List<File> listFilesRecursive(File folder) {
        List<File> files = new ArrayList();
        File[] fileList = folder.listFiles();
        if (fileList != null) {
            for (File currentFile : fileList) {
                try {
                    if (currentFile.isDirectory()) {
                        files.addAll(listFilesRecursive(currentFile));
                    } else {
                        files.add(currentFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return files;
    }
}
