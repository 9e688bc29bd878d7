package com.lorvivel.command;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
* Cute little class to collext both ble and wifi scan at once, notify client when all scans performed
* Please avoid calling start or stop while another cycle is still in progress
*/
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class CombinedScanCollector extends ScanCollector {

    private VisibleApScanner bleScanner;
    private BluetoothScanCollector wifiScanner;

    private Object lock = new Object();

    private boolean wifiDone;
    private boolean bleDone;
    private SimpleCallback listener2;

    public CombinedScanCollector(Context context, SimpleCallback callback) {
        super(context);

        bleScanner = new VisibleApScanner(context);
        wifiScanner = new BluetoothScanCollector(context);
        bleScanner.setListener(bleCallback);
        wifiScanner.setListener(wifiCallback);
        listener2 = callback;
    }

    /**
     * Returns true if at least one scanner was started by this call; a scanner that is already
     * running counts as not started.
     */
    @Override
    public boolean startScan(boolean force) {
        boolean success = false;

        if(!bleScanner.isRunning()) {
            synchronized (lock) {
                bleDone = false;
                bleScanner.setListener(bleCallback);
            }
            success = bleScanner.start2();
        }

        if(!wifiScanner.isRunning()) {
            synchronized (lock) {
                wifiDone = false;
                wifiScanner.setListener(wifiCallback);
            }
            success = wifiScanner.start2() || success;
        }

        return success;
    }

    @Override
    public boolean start2() {
        return startScan(false);
    }

    @Override
    public void stop2() {
        bleScanner.stop2();
        wifiScanner.stop2();
    }

    @Override
    public boolean isRunning() {
        return bleScanner.isRunning() || wifiScanner.isRunning();
    }

    private ScanListener wifiCallback = new ScanListener() {
        @Override
        public void onFinished() {
            // Both scanners may finish on different threads, so setting a flag and checking both
            // flags happens under one lock to fire onComplete once.
            synchronized (lock) {
                wifiDone = true;
                // Listeners are cleared so later callbacks from the same scanner cannot flip the
                // flags again.
                wifiScanner.clearListener();
                if(wifiDone && bleDone && listener2 != null) {
                    listener2.onComplete();

                    // The completion time is stored only when both scans are done, not when each
                    // one finishes.
                    UserSession.getInstance(context).setLongValue("KEY_LAST_SCAN_DATA", System.currentTimeMillis());
                }
            }
        }

        @Override
        public void onError(int i, String s) {
            synchronized (lock) {
                // An error counts as done, so a failed scan still lets the client be notified once
                // the other scan ends.
                wifiDone = true;
                wifiScanner.clearListener();
                if(wifiDone && bleDone && listener2 != null) {
                    listener2.onComplete();

                    UserSession.getInstance(context).setLongValue("KEY_LAST_SCAN_DATA", System.currentTimeMillis());
                }
            }
        }
    };

    private ScanListener bleCallback = new ScanListener() {
        @Override
        public void onFinished() {
            synchronized (lock) {
                bleDone = true;
                bleScanner.clearListener();
                if(wifiDone && bleDone && listener2 != null) {
                    listener2.onComplete();

                    UserSession.getInstance(context).setLongValue("KEY_LAST_SCAN_DATA", System.currentTimeMillis());
                }
            }
        }

        @Override
        public void onError(int i, String s) {
            synchronized (lock) {
                bleDone = true;
                bleScanner.clearListener();
                if(wifiDone && bleDone && listener2 != null) {
                    listener2.onComplete();

                    UserSession.getInstance(context).setLongValue("KEY_LAST_SCAN_DATA", System.currentTimeMillis());
                }
            }
        }
    };

}
