/*
 * Keeps a receiver registered for device-idle, power-save and boot broadcasts while the service
 * lives, and runs it on the BaseService handler thread. Idle-mode changes are stored in the
 * device_idle table at most once per second per state, and leaving idle triggers a server sync
 * check. Every other action, boot included, records the current battery saver state through
 * DeviceStateReporter.
 */
package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.DeviceIdleTableHandler;
import com.lorvivel.command.DeviceStateReporter;
import com.lorvivel.command.DeviceStateTableHandler;
import com.lorvivel.command.TimestampPrefs;

public class DeviceIdleService extends BaseService {

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter idleChange = new IntentFilter();
        idleChange.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        idleChange.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        idleChange.addAction(Intent.ACTION_BOOT_COMPLETED);
        idleChange.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED);

        // Unregistering first avoids a double registration; the error thrown when the receiver was
        // not registered is ignored.
        if (idleReceiver != null)
            try {
                unregisterReceiver(idleReceiver);
            } catch (Exception ignored) {

            }
        // Passing the handler makes onReceive run on the BaseService worker thread, keeping the
        // database work below off the main thread.
        registerReceiver(idleReceiver, idleChange, null, handler);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy quits the handler's looper.
        unregisterReceiver(idleReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // BaseService still queues the intent for processIntent, which this class leaves as the
        // empty placeholder, so start intents only keep the service running.
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    BroadcastReceiver idleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                // isDeviceIdleMode needs API 23, so older devices ignore idle broadcasts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    DeviceIdleTableHandler.getInstance();
                    // Seconds, not milliseconds: 12345678 ms becomes 12345, so two changes to the
                    // same state within one second match the same row.
                    long timestamp = System.currentTimeMillis() / 1000L;
                    boolean deviceIdleMode = powerManager.isDeviceIdleMode();
                    String[] selectionArgs = {String.valueOf(timestamp), deviceIdleMode ? "1" : "0"};
                    // Store the idle state only once per second and state
                    Cursor cursor = DatabaseHelper.getInstance(DeviceIdleService.this).query("device_idle", null,
                            "timestamp = ? AND device_idle_mode = ?", selectionArgs, null, "timestamp DESC", "1");
                    if (cursor != null) {
                        try {
                            // A row is inserted only when none has this second and state; failures
                            // are printed and the cursor is always closed.
                            if (cursor.getCount() == 0) {
                                ContentValues values = new ContentValues();
                                values.put("timestamp", timestamp);
                                values.put("device_idle_mode", deviceIdleMode);
                                DatabaseHelper.getInstance(DeviceIdleService.this).insert("device_idle", values);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            cursor.close();
                        }
                    }

                    // Idle mode is read again here; once the device is no longer idle, a sync
                    // check runs with the ExitDeviceIdle source and no callback.
                    if (!powerManager.isDeviceIdleMode())
                        TimestampPrefs.syncWithServerIfNecessary(getApplicationContext(), true, SyncSource.ExitDeviceIdle, null);
                }
            } else {
                // isPowerSaveMode needs API 21; the state is logged as on or off with the onChange
                // source.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ContentValues values = DeviceStateTableHandler.createValues("batterySaver", powerManager.isPowerSaveMode() ? "on" : "off", Consts.Source.onChange.name());
                    DeviceStateReporter.logStateValues(DeviceIdleService.this, values);
                }
            }
        }
    };
}
