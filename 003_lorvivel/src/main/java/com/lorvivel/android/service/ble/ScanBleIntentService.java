/*
 * Starts a BLE scan in BleDetectionService when it is handled, but only if at least 300000 ms
 * (five minutes) have passed since the time stored under KEY_LAST_BLE_SCAN. Otherwise it logs and
 * returns. The scan is requested with the scan action and command value 1.
 */
package com.lorvivel.android.service.ble;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.ble.BleDetectionService;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.utils.Logger;

public class ScanBleIntentService extends IntentService {

    /**
     * Lets the caller choose the worker thread name; the no-argument form below uses the class
     * name.
     */
    public ScanBleIntentService(String name) {
        super(name);
    }

    public ScanBleIntentService() {
        super(ScanBleIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(!DataCollectionUtils.isSyncIntervalElapsed(this, "KEY_LAST_BLE_SCAN", 300000L)){
            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE,
                    Logger.Type.SCAN, getClass().getSimpleName(),"onHandleIntent()", "Shouldn't scan. Last scan before less than 5 min");
            return;
        }

        Intent service = new Intent(this, BleDetectionService.class);
        service.setAction("com.lorvivel.android.ACTION_SCAN_BLE");
        service.putExtra("com.lorvivel.library.EXTRA_COMMAND", 1);
        startService(service);
    }
}
