package com.lorvivel.command;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorvivel.android.receiver.ScanRequestReceiver;

/**
 * Dialog button handler that turns Bluetooth on where BLE exists and schedules a BLE scan
 * broadcast.
 */
public final class BleScanEnableClickListener implements DialogInterface.OnClickListener {
    final BleScanScheduler scheduler;
    final Activity hostActivity;
    
    public BleScanEnableClickListener(final BleScanScheduler scheduler, final Activity hostActivity) {
        this.scheduler = scheduler;
        this.hostActivity = hostActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // A null activity skips enabling Bluetooth.
        if (this.hostActivity != null) {
            try {
                // Only devices with BLE are enabled. Any failure is printed, and the scan is still
                // scheduled.
                if (this.hostActivity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                    final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (defaultAdapter != null) {
                        defaultAdapter.enable();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Schedule a BLE scan request five seconds from now.
        final Activity activity = this.hostActivity;
        final Intent intent = new Intent("com.lorvivel.android.ACTION_SCAN_BLE");
        // The explicit class sends the broadcast only to ScanRequestReceiver. Alarm type 0 is
        // RTC_WAKEUP, and flag 134217728 is FLAG_UPDATE_CURRENT, so an existing intent with
        // request code 0 is updated.
        intent.setClass(activity.getApplicationContext(), ScanRequestReceiver.class);
        ((AlarmManager)activity.getSystemService("alarm")).set(0, System.currentTimeMillis() + 5000L, PendingIntent.getBroadcast(activity.getApplicationContext(), 0, intent, 134217728));
    }
}
