/*
 * This long-lived service tracks device idle and power-save changes through a receiver registered
 * in onCreate and removed in onDestroy. Each idle change is stored with the current time. Leaving
 * idle triggers a forced server sync, and every other received action logs the battery saver state
 * instead. Start intents go through BaseService, whose handler does nothing here because
 * handleCommand2 is not overridden.
 */
package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.database.DeviceIdleStore;

public class DeviceIdleService extends BaseService {

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter idleModeFilter = new IntentFilter();
        idleModeFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        idleModeFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        idleModeFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(idleModeReceiver, idleModeFilter);
    }

    @Override
    public void onDestroy() {

        // Must stay paired with the registration in onCreate, since unregistering a receiver that
        // is not registered throws.
        unregisterReceiver(idleModeReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    BroadcastReceiver idleModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // isDeviceIdleMode needs API 23, so idle changes are ignored on older
                    // versions.
                    DeviceIdleStore.getInstance().saveIdleState(DeviceIdleService.this, System.currentTimeMillis(), powerManager.isDeviceIdleMode());
                    // Only the exit from idle triggers a sync, passed as forced with the
                    // ExitDeviceIdle source.
                    if (!powerManager.isDeviceIdleMode()) {
                        DataCollectionUtils.syncWithServerIfNecessary2(getApplicationContext(), true, false, Consts.SyncSource.ExitDeviceIdle);
                    }
                }
            }else{
                // Every action other than an idle change, boot included, ends here and records the
                // battery saver state as "on" or "off" via logDeviceState2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    DeviceStateMonitorService.logDeviceState2(DeviceIdleService.this, "batterySaver",
                            powerManager.isPowerSaveMode()?"on":"off",Consts.Source.onChange);
                }
            }
        }
    };

}
