package com.lorvivel.command;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * "Sure! Thanks." of the device picker's Bluetooth suggestion: asks the system to turn Bluetooth
 * on, then starts the BLE monitoring the picker skipped while Bluetooth was off.
 */
final class BleSuggestionAcceptListener implements DialogInterface.OnClickListener {
    final BleScanScheduler scheduler;
    final FragmentActivity activity;

    BleSuggestionAcceptListener(BleScanScheduler scheduler, FragmentActivity activity) {
        this.scheduler = scheduler;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        BluetoothScanner.getInstance().startScan(activity.getApplicationContext(), false, null);
    }
}
