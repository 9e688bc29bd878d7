/*
 * Runs a time-limited Bluetooth LE scan as a singleton, saves each newly seen device as a row in
 * the bluetooth_detected_devices table, and reports the outcome to a SystemMonitor. startScan,
 * under scanLock, queues the caller's callback and checks in turn for the BLE feature, an access
 * token, an enabled adapter and the interval since the last scan. It then starts the scan and
 * posts a stop runnable to a fresh HandlerThread after SCAN_PERIOD. That runnable stops the scan,
 * resets scanState, closes the monitor, notifies and clears the queued callbacks and quits the
 * thread. The monitor is shared state under monitorLock: initMonitor creates it, and a success or
 * failure report closes it and sets it to null so the next run gets a new one.
 */
package com.lorvivel.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;

import java.util.ArrayList;
import java.util.TimeZone;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BluetoothScanner {

    private static final long SCAN_PERIOD = 8000; // Stops scanning after 8 seconds.
    /**
     * Created lazily by the synchronized getInstance, so every caller shares the same scan state,
     * callbacks and monitor.
     */
    private static BluetoothScanner instance;
    /**
     * Guards systemMonitor; taken by the monitor helpers and by the stop runnable on the scan
     * thread.
     */
    final Object monitorLock = new Object();
    /**
     * Makes startScan calls run one at a time; the stop runnable and stopScan do not take this
     * lock.
     */
    private final Object scanLock = new Object();
    // 0 = idle, 1 = scanning
    int scanState;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced on each start; stopScan stops whatever callback is stored here, so it must be the
     * one handed to startLeScan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    BluetoothDetectedDevicesTableHandler database;
    private Handler scanHandler;
    HandlerThread scanThread;
    private boolean bleSupported = false;
    /**
     * Callbacks waiting for the current or next scan to end; cleared after they are notified, or
     * without notifying them when a start is refused.
     */
    ArrayList<SimpleCallback> scanCallbacks;
    /**
     * Devices already saved during the current scan, used by isReported to store each address once
     * per scan.
     */
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    SystemMonitor systemMonitor;


    /**
     * Creates the first monitor up front so the first startScan already has one to report to.
     */
    private BluetoothScanner() {
        scanState = 0;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        database = BluetoothDetectedDevicesTableHandler.getInstance();
        scanCallbacks = new ArrayList<>(2);
        initMonitor();
    }

    public synchronized static BluetoothScanner getInstance() {
        if (null == instance) {
            instance = new BluetoothScanner();
        }
        return instance;
    }


    /**
     * Starts a BLE scan. Results are passed back to the LeScanCallback interface.
     * The scan automatically stops after a fixed time.
     * The scan can be stopped manually by using stopScan().
     *
     * @param context            - The current Context.
     * @param executeImmediately - Force scan, ignoring the delay between scans
     * @return True if the scan was started successfully, false otherwise.
     */
    public final boolean startScan(final Context context, boolean executeImmediately, SimpleCallback callback) {

        synchronized (scanLock) {
            // The callback is queued before any check, so a caller arriving during a running scan
            // is notified when that scan ends.
            scanCallbacks.add(callback);
            // Recreates the monitor if the previous run closed it and set it to null.
            initMonitor();

            boolean shouldScan = false;

            // A running scan counts as success with no further checks; the callback queued above
            // is notified by the stop runnable.
            if (scanState == 1)
                return true;

            // Checked again on every call and stored, so the result reflects the current device.
            bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            if (!bleSupported) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "BluetoothScanner", "shouldScan()", "Ble not supported");
                reportStatus(context, SystemMonitor.Info.NO_BT);

            } else if (TextUtils.isEmpty(UserSession.getInstance(context).getAccessToken())) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "BluetoothScanner", "shouldScan()", "User logged out");
                reportStatus(context, SystemMonitor.Info.NOT_LOGGED_IN);

            } else if (bluetoothAdapter == null) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "BluetoothScanner", "shouldScan()", "Bluetooth is not supported on this hardware platform");
                reportStatus(context, SystemMonitor.Info.NO_BT);

            } else if (!bluetoothAdapter.isEnabled()) {
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "BluetoothScanner", "shouldScan()", "Bluetooth is currently disabled");
                reportStatus(context, SystemMonitor.Info.BT_DISABLED);

            } else if (scanState != 0) {
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "BluetoothScanner", "shouldScan()", "Already scanning");
                updateMonitor(context, SystemMonitor.ActionType.BLUETOOTH, SystemMonitor.Info.IN_PROCESS);

            } else if (!TimestampPrefs.isStale(context, "KEY_LAST_BT_SCAN", 900000L) && !executeImmediately) {
                // Reached when TimestampPrefs.isStale says the time stored under KEY_LAST_BT_SCAN
                // is within 900000 ms (15 minutes) and the caller did not force the scan; for
                // example, a scan 10 minutes after the last one is refused unless
                // executeImmediately is true.
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "BluetoothScanner", "shouldScan()", "Delay between scans");
                reportStatus(context, SystemMonitor.Info.DC_INTERVAL);
            } else {
                shouldScan = true;
            }

            // On refusal every queued callback is dropped without onComplete, including any queued
            // by earlier callers, and the monitor was already failed by reportStatus.
            if (!shouldScan) {
                scanCallbacks.clear();
                return false;
            }

            // Called for each advertisement; a device whose address is already in foundDevices is
            // skipped, so repeated advertisements give one row per scan.
            leScanCallback =
                    new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                            if (device != null && !isReported(device)) {
                                try {
                                    ContentValues values = BluetoothDetectedDevicesTableHandler.toContentValues(
                                            context.getApplicationContext(), System.currentTimeMillis(), rssi, device,
                                            TimeZone.getDefault().getID());
                                    DatabaseHelper.getInstance(context).insert("bluetooth_detected_devices", values);
                                } catch (SecurityException e) {
                                    Logger.getInstance(context).logException(Logger.Level.ERROR, Logger.Category.DATABASE,
                                            "BluetoothDetectedDevicesTableHandler", "insert()", e);
                                }
                                // Added even when the insert threw SecurityException, so a failed
                                // device is not tried again during this scan.
                                foundDevices.add(device);
                            }
                        }
                    };

            // Runs on the scan HandlerThread once SCAN_PERIOD has passed, or on the main looper if
            // the thread had no looper.
            Runnable stopScanRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        stopScan(context);
                    } catch (SecurityException se) {
                        Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.DEFAULT,
                                "BluetoothScanner", "stopScanRunnable", se);
                        se.printStackTrace();
                        reportStatusWithMessage(context, se.getMessage(), SystemMonitor.Info.COMPLETE);
                    }
                    // Reset even when stopScan threw, so the next startScan is not blocked by the
                    // scanState check.
                    scanState = 0;
                    // close monitor
                    synchronized (monitorLock) {
                        if (systemMonitor != null) {
                            // Skipped if stopScan's error path already failed the monitor and set
                            // it to null, so each monitor is closed only once.
                            systemMonitor.succeed(context, SystemMonitor.Info.COMPLETE);
                            systemMonitor = null;
                        }
                    }
                    // notify all callbacks
                    if (null != scanCallbacks && !scanCallbacks.isEmpty()) {
                        for (int i = 0; i < scanCallbacks.size(); i++) {
                            SimpleCallback callback = scanCallbacks.get(i);
                            if (null != callback) {
                                callback.onComplete();
                            }
                        }
                        // Cleared only after every callback has run; callbacks queued in the
                        // meantime by startScan are cleared as well.
                        scanCallbacks.clear();
                    }
                    // Quitting ends the thread this runnable runs on; quitSafely lets the current
                    // message finish first.
                    if (scanThread != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            scanThread.quitSafely();
                        } else {
                            scanThread.quit();
                        }
                    }
                }
            };

            final BluetoothAdapter.LeScanCallback bt = leScanCallback;
            boolean success = false;

            // Clearing here limits deduplication to the scan about to start.
            foundDevices.clear();

            // A scan is attempted only while the adapter is STATE_ON; in any other state success
            // stays false and the start fails as BT_DISABLED.
            if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                bluetoothAdapter.stopLeScan(bt);
                success = bluetoothAdapter.startLeScan(bt);
            }

            if (success) {
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "BluetoothScanner", "scan()", "Started successfully");

                // Each successful start gets its own thread, which the stop runnable quits.
                scanThread = new HandlerThread("BluetoothScannerHandlerThread");
                scanThread.start();

                Looper looper = scanThread.getLooper();
                // HandlerThread.getLooper returns null if the thread is no longer alive; the main
                // looper is then used so the stop runnable still runs.
                if (looper == null) {
                    looper = context.getMainLooper();
                }
                scanHandler = new Handler(looper);
                scanHandler.postDelayed(stopScanRunnable, SCAN_PERIOD);

                // The start time is stored under the same key name that the interval check passes
                // to TimestampPrefs.
                scanState = 1;
                UserSession.getInstance(context).setLongValue("KEY_LAST_BT_SCAN", System.currentTimeMillis());

            } else {
                // startLeScan failed or the adapter was not on: the monitor is failed and queued
                // callbacks are dropped.
                reportStatus(context, SystemMonitor.Info.BT_DISABLED);
                scanCallbacks.clear();
                return false;
            }
            return true;
        }
    }

    /**
     * Stops an ongoing BLE scan.
     */
    public final void stopScan(Context context) {
        // Stops only the scan itself; scanState, the monitor and the callbacks are handled by the
        // stop runnable, so after a manual call scanState stays 1 until that runnable fires.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            try {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } catch (IllegalStateException ise) {
                Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.DEFAULT,
                        "BluetoothScanner", "stopScanRunnable", ise);
                reportStatusWithMessage(context, ise.getMessage(), SystemMonitor.Info.COMPLETE);
            }
        }
    }

    /**
     * Linear search comparing addresses without regard to case; cost grows with the number of
     * devices found in this scan.
     */
    private boolean isReported(BluetoothDevice device) {
        for (BluetoothDevice btd : foundDevices) {
            if (btd.getAddress().equalsIgnoreCase(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a monitor only when none is open, and records a DATA_COLLECTION action of type
     * BLUETOOTH on it.
     */
    private void initMonitor() {
        synchronized (monitorLock) {
            if (systemMonitor == null) {
                systemMonitor = new SystemMonitor();
                systemMonitor.recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.BLUETOOTH);
            }
        }
    }

    /**
     * Adds information without closing the monitor, unlike the two report methods.
     */
    private void updateMonitor(Context context, SystemMonitor.ActionType actionType, SystemMonitor.Info info) {
        synchronized (monitorLock) {
            if (systemMonitor != null) {
                systemMonitor.addExtInfo(context, actionType, info);
            }
        }
    }

    /**
     * Fails the open monitor and drops it, so only the first failure after each initMonitor is
     * recorded.
     */
    private void reportStatus(Context context, SystemMonitor.Info info) {
        synchronized (monitorLock) {
            if (systemMonitor != null) {
                systemMonitor.fail(context, new SystemMonitor.Info[]{info});
                systemMonitor = null;
            }
        }
    }

    /**
     * Like reportStatus but adds a message and the code -1; it is also used from the stop paths
     * with Info.COMPLETE.
     */
    final void reportStatusWithMessage(Context context, String msg, SystemMonitor.Info info) {
        synchronized (monitorLock) {
            if (systemMonitor != null) {
                systemMonitor.failWithError(context, msg, -1, info);
                systemMonitor = null;
            }
        }
    }
}
