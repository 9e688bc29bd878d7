/*
 * Turns scan-request broadcasts into data providers. A BLE scan action registers a
 * ScanRunnerDataProvider for Bluetooth data, and a visible-AP action registers a
 * VisibleApDataProvider for Wi-Fi data.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.ScanRunnerDataProvider;
import com.lorvivel.command.VisibleApDataProvider;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanRequestReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Empty or null actions are ignored without logging; other unknown actions are logged but
        // register nothing.
        if (!TextUtils.isEmpty(action)) {
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.SCAN, "ScanRequestReceiver", "onReceive()", "Action: " + intent.getAction());
            if (action.equals("com.lorvivel.android.ACTION_SCAN_BLE")) {
                // The application context is passed so the registered provider does not keep the
                // receiver's short-lived context.
                DataProviderRegistry.register(new ScanRunnerDataProvider(context.getApplicationContext(), DataProvider.DataType.BLUETOOTH));
            } else if (action.equals("com.lorvivel.android.ACTION_SCAN_VAP")) {
                DataProviderRegistry.register(new VisibleApDataProvider(context.getApplicationContext(), DataProvider.DataType.WIFI));
            }
        }
    }
}
