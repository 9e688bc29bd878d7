/*
 * Starts proximity scanning from an Activity. It requests a wifi scan whose completion is reported
 * through a broadcast PendingIntent, and starts the BLE detection service when Bluetooth is on.
 * When Bluetooth is off but BLE is supported, it asks the user; on consent it enables Bluetooth
 * and sets an alarm that starts the same service five seconds later. One lazily created instance
 * keeps the scanner and intent from the latest start call.
 */
package com.lorvivel.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lorvivel.android.ble.BleDetectionService;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.standalonesdk.R;

public class ScanPromptManager {
    private static ScanPromptManager instance;

    private PendingIntent scanIntent;
    private WifiScanner wifiScanner;

    public static ScanPromptManager getInstance() {
        if (instance == null) {
            instance = new ScanPromptManager();
        }
        return instance;
    }

    public void start(final Activity activity) {
        wifiScanner = WifiScanner.getInstance(activity.getApplication());
        // FLAG_UPDATE_CURRENT reuses an existing broadcast PendingIntent for this action and
        // request code 0 rather than creating a second one.
        scanIntent = PendingIntent.getBroadcast(activity, 0, new Intent("com.lorvivel.android.ACTION_WIFI_SCAN_COMPLETE"), PendingIntent.FLAG_UPDATE_CURRENT);

        // The wifi scan below is requested whichever branch runs here; with Bluetooth off and BLE
        // unsupported, no dialog appears.
        if (DeviceUtils.isBluetoothEnabled()) {
            startBleService(activity);
        } else if (DeviceUtils.isBleSupported(activity)) {
            showBleSuggestion(activity);
        }

        wifiScanner.startScan(scanIntent);
    }

    private void startBleService(final Activity activity) {
        Intent intent = new Intent(activity, BleDetectionService.class);
        intent.putExtra("com.lorvivel.library.EXTRA_COMMAND", 1);
        intent.putExtra("com.nerua.android.EXTRA_FORCE_SERVICES_DISCOVERY", true);

        activity.startService(intent);
    }

    public void showBleSuggestion(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.lorvivel_sdk_message_turn_on_ble_suggestion);
        builder.setPositiveButton("Sure! Thanks.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DeviceUtils.enableBluetoothLe(activity);
                // Instead of starting the service at once, an alarm starts it 5000 ms later, after
                // the adapter has had time to turn on.
                scheduleBleRetry(activity ,5000);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    private void scheduleBleRetry(Activity activity, long timeoutMilli) {

        Intent intent = new Intent(activity, BleDetectionService.class);
        intent.putExtra("com.lorvivel.library.EXTRA_COMMAND", 1);
        intent.putExtra("com.nerua.android.EXTRA_FORCE_SERVICES_DISCOVERY", true);

        // Request code 0 and no action, so any other action-less BleDetectionService PendingIntent
        // would be shared and updated by this one; extras do not count when PendingIntents are
        // matched.
        PendingIntent cmd = PendingIntent.getService(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A set alarm replaces an earlier alarm for the same PendingIntent, so repeated consent
        // taps leave a single retry.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutMilli, cmd);
    }
}
