package com.lorvivel.command;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Data collection class for nearby BLE devices, run through the BluetoothScanner.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BluetoothScanCollector extends ScanCollector {

    public BluetoothScanCollector(Context context) {
        super(context);
    }

    @Override
    public final boolean startScan(boolean userInitiated) {
        this.running = true;
        boolean started = BluetoothScanner.getInstance().startScan(context, userInitiated, new SimpleCallback() {
            @Override
            public final void onComplete() {
                BluetoothScanCollector.this.onFinished();
            }
        });

        // A scan that never starts will never call onComplete, so the failure is reported here.
        if (!started) {
            this.onError(2097153, "Unable to start bluetooth scan");
        }

        return started;
    }

    @Override
    public final boolean start2() {
        return startScan(false);
    }

    @Override
    public final void stop2() {
        BluetoothScanner.getInstance().stopScan(context);
        this.onError(2097154, "Bluetooth scan stopped/canceled");
    }
}
