/*
 * Detects changes in device state (Bluetooth, battery, airplane mode, Wi-Fi, location providers,
 * charging and the connected access point) by comparing fresh readings with a DeviceState snapshot
 * saved as JSON in default shared preferences under "state_monitor_string". checkState runs on a
 * new thread and holds a static lock while it reads each state. It keeps only the rows whose value
 * differs from the snapshot, inserts them through DeviceStateTableHandler, and saves the snapshot
 * when anything changed. Each query method updates the snapshot as it detects a change, so a given
 * transition is reported once. Charging, airplane-mode and access-point transitions also notify
 * RatatouilleTracker, TimestampPrefs, WakeupTriggers or VisibleAccessPointsTable.
 */
package com.lorvivel.command;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public final class DeviceStateMonitor {
    /**
     * Static lock that serializes checkState threads, so snapshot updates and saves from two
     * triggers never interleave.
     */
    private static final Object lock = new Object();
    /**
     * Created lazily without synchronization on the first getInstance call.
     */
    private static DeviceStateMonitor instance;
    /**
     * Held softly, so the monitor does not keep the context alive; if the reference has been
     * cleared, checkState returns without doing anything.
     */
    private SoftReference<Context> contextRef;
    private DeviceState state;

    public static DeviceStateMonitor getInstance(final Context context) {
        if (instance == null) {
            instance = new DeviceStateMonitor(context.getApplicationContext());
        }
        // Refreshed on every call, so a cleared soft reference is replaced by the next caller's
        // application context.
        instance.contextRef = new SoftReference<Context>(context.getApplicationContext());
        return instance;
    }
    private DeviceStateMonitor(final Context context) {
        // Restores the snapshot that checkState saved under the same key; the empty string is what
        // fromJson receives when nothing has been saved yet.
        state = DeviceState.fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("state_monitor_string", ""));
    }

    /**
     * Returns at once and does the work on a new thread. Reason 1 is a receiver trigger, 2 and 3
     * request a full query, and any other value only takes the lock and changes nothing.
     */
    public final void checkState(final int reason) {
        new Thread() {
            @Override
            public final void run() {
                List<ContentValues> values = null;
                boolean changes = false;
                synchronized (DeviceStateMonitor.lock) {
                    if (DeviceStateMonitor.this.contextRef != null) {
                        Context context = (Context) DeviceStateMonitor.this.contextRef.get();
                        if (context == null) {
                            return;
                        }
                        // All checks are skipped while the session reports isAsForeground.
                        if (UserSession.getInstance(context).isAsForeground()) {
                            return;
                        }
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        try {
                            switch (reason) {
                                case 1:
                                    // Within 60 s of the last full query, reason 1 checks only
                                    // charging and connectivity. Example: a full query at T and a
                                    // trigger at T+30 s gives this light check, while a trigger at
                                    // T+90 s falls through to the full query.
                                    if (System.currentTimeMillis() - DeviceStateMonitor.this.state.lastTimeGoogleReceiverTriggered < 60000) {
                                        // Charging is read before the condition and connectivity
                                        // is its left operand, so both monitors always run and
                                        // update their state, even though only one needs to report
                                        // a change.
                                        boolean charging = DeviceStateMonitor.this.monitorChargingState(context);
                                        if (!DeviceStateMonitor.this.monitorConnectivityState(context) && !charging) {
                                            break;
                                        }
                                        changes = true;
                                        break;
                                    }
                                    // an older trigger falls through to a full state query
                                case 2:
                                case 3:
                                    // One slot for each of the five queries that follow.
                                    values = new ArrayList<ContentValues>(5);
                                    // This is the timestamp that the 60 s window for reason 1
                                    // measures; it is persisted only if something in this run
                                    // changed.
                                    DeviceStateMonitor.this.state.lastTimeGoogleReceiverTriggered = System.currentTimeMillis();
                                    values.add(DeviceStateMonitor.this.queryBluetoothState(context));
                                    values.add(DeviceStateMonitor.this.queryBatteryState(context));
                                    values.add(DeviceStateMonitor.this.queryAirplaneMode(context));
                                    values.add(DeviceStateMonitor.this.queryWifiState(context));
                                    values.add(DeviceStateMonitor.this.queryProviders(context));
                                    boolean charging = DeviceStateMonitor.this.monitorChargingState(context);
                                    if (!DeviceStateMonitor.this.monitorConnectivityState(context) && !charging) {
                                        break;
                                    }
                                    changes = true;
                                    break;
                            }
                            if (values != null) {
                                // Queries return null when nothing changed or the read failed;
                                // remove(null) drops one null per call, so the loop runs until
                                // none are left.
                                while (values.remove(null)) {
                                }
                                if (!values.isEmpty()) {
                                    changes = true;
                                    DeviceStateTableHandler.getInstance();
                                    // Only the changed rows are inserted, and as one batch.
                                    DeviceStateTableHandler.insertAll(context, values);
                                }
                            }
                            if(changes) {
                                // apply() writes asynchronously, and the snapshot is saved only
                                // when some state changed.
                                preferences.edit().putString("state_monitor_string", DeviceStateMonitor.this.state.toJson()).apply();
                            }
                        } catch (Exception ex) {
                            // When anything in the processing throws, it is logged and the
                            // snapshot is not saved for that run.
                            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "trigger", ex);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the reporter's row only when the on/off value differs from the snapshot, and updates
     * the snapshot at the same moment. Returns null when nothing changed, the row has no value, or
     * the read fails.
     */
    private ContentValues queryBluetoothState(final Context context) {
        try {
            ContentValues values = DeviceStateReporter.bluetoothValues(context);
            if ((values != null) && (values.containsKey("state_value"))) {
                boolean bluetoothOn = values.getAsString("state_value").equals("on");
                if (bluetoothOn != this.state.bluetoothWasOn) {
                    this.state.bluetoothWasOn = bluetoothOn;
                    return values;
                }
            }
        } catch (Exception ex) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryBlueToothState", ex);
        }
        return null;
    }

    private ContentValues queryBatteryState(final Context context) {
        try {
            ContentValues values = DeviceStateReporter.batteryValues(context);
            if ((values != null) && (values.containsKey("state_value"))) {
                // Any value other than "ok" counts as not OK, so the row is reported only when the
                // value crosses that line.
                boolean batteryOK = values.getAsString("state_value").equals("ok");
                if (batteryOK != this.state.batteryWasOK) {
                    this.state.batteryWasOK = batteryOK;
                    return values;
                }
            }
        } catch (Exception ex) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryBatteryState", ex);
        }
        return null;
    }

    private ContentValues queryAirplaneMode(final Context context) {
        try {
            ContentValues values = DeviceStateReporter.airplaneModeValues(context);
            if ((values != null) && (values.containsKey("state_value"))) {
                boolean airPlaneMode = values.getAsString("state_value").equals("on");
                if (airPlaneMode != this.state.airPlaneWasOn) {
                    // Leaving airplane mode forces a server sync and notifies WakeupTriggers
                    // before the snapshot is updated; entering it only records the row.
                    if (!airPlaneMode) {
                        TimestampPrefs.syncWithServerIfNecessary(context.getApplicationContext(), true, SyncSource.SyncAirplaneModeNotActive, null);
                        WakeupTriggers.getInstance().onOutOfAirplaneMode(context.getApplicationContext());
                    }
                    this.state.airPlaneWasOn = airPlaneMode;
                    return values;
                }
            }
        } catch (Exception ex) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryAirPlaneMode", ex);
        }
        return null;
    }

    private ContentValues queryWifiState(final Context context) {
        try {
            // "wifi" is the Context.WIFI_SERVICE name; without a manager, no row is built and null
            // is returned.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            ContentValues values = null;
            if (wifiManager != null) {
                // The "wifi" row of DeviceStateReporter.logDeviceState2: states 0 and 1 are off,
                // 2 and 3 on, any other unknown.
                int wifiLevel = wifiManager.getWifiState();
                values = DeviceStateTableHandler.createValues("wifi", (wifiLevel == 3 || wifiLevel == 2) ? "on" : (wifiLevel == 1 || wifiLevel == 0) ? "off" : "unknown", Consts.Source.continuous.name());
            }
            if ((values != null) && (values.containsKey("state_value"))) {
                // "unknown" counts as not enabled, so a switch from on to unknown is reported as a
                // change.
                boolean wifiEnabled = values.getAsString("state_value").equals("on");
                if (wifiEnabled != this.state.wifiEnabled) {
                    this.state.wifiEnabled = wifiEnabled;
                    return values;
                }
            }
        } catch (Exception ex) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryWifiState", ex);
        }
        return null;
    }

    private ContentValues queryProviders(final Context context) {
        try {
            ContentValues values = DeviceStateReporter.locationProvidersValues(context);
            if ((values != null) && (values.containsKey("state_value"))) {
                String locationProviders = values.getAsString("state_value");
                // An empty provider string is never reported and never overwrites the stored one.
                if (!TextUtils.isEmpty(locationProviders) && !locationProviders.equals(this.state.providersString)) {
                    this.state.providersString = locationProviders;
                    return values;
                }
            }
        } catch (Exception ex) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryProviders", ex);
        }
        return null;
    }

    @SuppressLint({"NewApi"})
    private boolean monitorChargingState(final Context context) {
        try {
            boolean isCharging = false;
            // Registering a null receiver for the sticky BATTERY_CHANGED broadcast returns its
            // last intent without registering anything.
            Intent batteryStatusIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if (batteryStatusIntent != null) {
                int chargePlug = batteryStatusIntent.getIntExtra("plugged", -1);
                // Plugged values 1, 2 and 4 are BatteryManager's AC, USB and wireless chargers;
                // the -1 default, which means no extra, counts as not charging.
                isCharging = (chargePlug == 1) || (chargePlug == 2) || (chargePlug == 4);
            }
            // Acts only on a transition: plugging in updates the charger channel and requests a
            // sync; unplugging updates the channel and notifies WakeupTriggers. Returns true only
            // for a transition.
            if (isCharging != this.state.isCharging) {
                this.state.isCharging = isCharging;
                if (isCharging) {
                    RatatouilleTracker.getInstance(context.getApplicationContext()).updateChargerChannelData2(true);
                    TimestampPrefs.syncWithServerIfNecessary(context.getApplicationContext(), false, SyncSource.PowerConnected, null);
                } else {
                    RatatouilleTracker.getInstance(context.getApplicationContext()).updateChargerChannelData2(false);
                    WakeupTriggers.getInstance().onDetachedFromCharger(context.getApplicationContext());
                }
                return true;
            }
        } catch (Exception ex) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "monitorChargingState", ex);
        }
        return false;
    }

    private boolean monitorConnectivityState(final Context context) {
        boolean changed = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
            if (connManager == null) {
                return false;
            }
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                return false;
            }
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            // Type 0 is ConnectivityManager.TYPE_MOBILE. The device has left Wi-Fi, with no active
            // network or mobile connected, while an access point is still remembered: that point
            // is recorded as no longer connected (false), then forgotten.
            if (((netInfo == null) && (!TextUtils.isEmpty(this.state.lastKnownWifiSSID))) || ((netInfo != null) && (netInfo.getType() == 0) && (netInfo.getState() == NetworkInfo.State.CONNECTED) && (!TextUtils.isEmpty(this.state.lastKnownWifiSSID)))) {
                changed = true;
                RatatouilleTracker.getInstance(context.getApplicationContext()).updateRouterChannelDataFromValues(this.state.lastKnownWifiBSSID, this.state.lastKnownWifiSSID, this.state.lastKnownWifiRssi);
                VisibleAccessPointsTable.getInstance();
                // The regex strips the quotes that wrap an SSID, so "\"Home\"" is stored as Home.
                VisibleAccessPointsTable.insertAccessPoint(context.getApplicationContext(), this.state.lastKnownWifiSSID.replaceAll("^\"|\"$", ""), this.state.lastKnownWifiBSSID, this.state.lastKnownWifiRssi, System.currentTimeMillis(), false, NetworkUtils.getGatewayIp(context.getApplicationContext()), Consts.Source.onChange);
                this.state.lastKnownWifiBSSID = "";
                this.state.lastKnownWifiSSID = "";
                // An empty SSID and BSSID with RSSI -1 mean no access point is remembered.
                this.state.lastKnownWifiRssi = -1;
            } else if ((netInfo != null) && (netInfo.getType() == 1) && (netInfo.getState() == NetworkInfo.State.CONNECTED) && (!this.state.lastKnownWifiSSID.equals(wInfo.getSSID()))) {
                changed = true;
                this.state.lastKnownWifiBSSID = wInfo.getBSSID();
                this.state.lastKnownWifiSSID = wInfo.getSSID();
                this.state.lastKnownWifiRssi = wInfo.getRssi();
                RatatouilleTracker.getInstance(context.getApplicationContext()).updateRouterChannelDataFromValues(this.state.lastKnownWifiBSSID, this.state.lastKnownWifiSSID, this.state.lastKnownWifiRssi);
                VisibleAccessPointsTable.getInstance();
                VisibleAccessPointsTable.insertAccessPoint(context.getApplicationContext(), this.state.lastKnownWifiSSID.replaceAll("^\"|\"$", ""), wInfo.getBSSID(), wInfo.getRssi(), System.currentTimeMillis(), true, NetworkUtils.getGatewayIp(context.getApplicationContext()), Consts.Source.onChange);
            }
        } catch (Exception ex) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "monitorConnectivityState", ex);
            // A failure counts as no change, so checkState does not save the snapshot because of
            // it.
            return false;
        }
        return changed;
    }
}
