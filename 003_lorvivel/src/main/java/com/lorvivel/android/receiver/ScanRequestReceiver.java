package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.wtf.BleScanTask;
import com.lorvivel.wtf.ScanScheduler;
import com.lorvivel.wtf.WifiScanTask;

/**
 * Maps the two scan actions to a WiFi or BLE scan task handed to ScanScheduler.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanRequestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Null or empty actions are dropped before logging. Unrecognised actions are logged and
        // then ignored.
        if (!TextUtils.isEmpty(action)) {
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.SCAN, "ScanRequestReceiver", "onReceive()", "Action: " + intent.getAction());
            switch (action) {
                case "com.lorvivel.android.ACTION_SCAN_VAP":
                    WifiScanTask wifiScanTask = new WifiScanTask(context.getApplicationContext(), DataProvider.DataType.WIFI);
                    ScanScheduler.schedule(wifiScanTask);
                    break;
                case "com.lorvivel.android.ACTION_SCAN_BLE":
                    BleScanTask bleScanTask = new BleScanTask(context.getApplicationContext(), DataProvider.DataType.BLUETOOTH);
                    ScanScheduler.schedule(bleScanTask);
                    break;
            }
        }
    }
}
