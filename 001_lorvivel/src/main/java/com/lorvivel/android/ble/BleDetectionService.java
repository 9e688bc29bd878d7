package com.lorvivel.android.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lorvivel.android.database.BleDeviceReporter;
import com.lorvivel.command.BluetoothDetectedDevicesTableHandler;
import com.lorvivel.android.service.BaseService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecated. Runs one BLE command at a time: command 1 scans for 8 seconds, and command 2 reads
 * the GATT services of one device. Commands that arrive while one is running wait in
 * pendingIntents, except scans.
 */
@Deprecated
public class BleDetectionService extends BaseService {

    private Handler mainHandler;
    private IBinder binder = new BleDetectionBinder();

    public class BleDetectionBinder extends Binder {
    }

    private BluetoothAdapter bluetoothAdapter;
    private ArrayList<Intent> pendingIntents;
    /**
     * -1 means idle. isBusy() depends only on this value, so every command path must end in
     * onCommandCompleted() to reset it.
     */
    private int currentCommand = -1;
    private UserSession prefsStore;
    private BleDeviceReporter deviceReporter;
    private BluetoothDetectedDevicesTableHandler scanRecorder;

    /**
     * Bluetooth SIG Manufacturer Name String characteristic (0x2A29) on the Bluetooth base UUID.
     */
    private final String manufacturerNameUuid = "00002a29-0000-1000-8000-00805f9b34fb";
    private boolean forceServicesDiscovery = false;
    /**
     * This is only checked in onCreate. It becomes true when BLE is supported and the adapter
     * exists and is enabled. If the adapter is switched off later, ready stays true.
     */
    private boolean ready;

    @Override
    public void onCreate() {
        super.onCreate();
        ready = false;
        mainHandler = new Handler();

        pendingIntents = new ArrayList();
        prefsStore = UserSession.getInstance(getApplicationContext());

        deviceReporter = BleDeviceReporter.getInstance();
        scanRecorder = BluetoothDetectedDevicesTableHandler.getInstance();

        // When stopSelf() is called, ready stays false, so any intent delivered before the service
        // stops is dropped in processIntent.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            stopSelf();
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                stopSelf();
             } else if (!bluetoothAdapter.isEnabled()) {
                sendBroadcast(new Intent("com.lorvivel.android.ACTION_BLUETOOTH_IS_DISABLED"));
                stopSelf();
            } else {
                ready = true;
            }
        }
    }

    @Override
    public IBinder onBind(Intent p_intent) {
        return binder;
    }

    public boolean isBusy() {
        return currentCommand != -1;
    }

    /**
     * Null intents, and any intent arriving without an access token or before the service is
     * ready, are dropped rather than queued.
     */
    @Override
    public synchronized void processIntent(Intent p_intent) {
        if(p_intent == null)
            return;

        if (prefsStore.getAccessToken() == null || !ready) {
            logger.log(Logger.Level.DEBUG,
                    Logger.Category.SERVICE, Logger.Type.SCAN,
                    getClass().getSimpleName(), "onStartCommand()",
                    "access token is null or BLE not supproted");
            return;
        }

        int command = p_intent.getIntExtra("com.lorvivel.library.EXTRA_COMMAND", -1);
        // Scan requests are never queued. While any command is running, they are discarded, so
        // pendingIntents only ever holds non-scan commands.
        if ((isBusy()) && command == 1) {
            logger.log(Logger.Level.DEBUG,
                    Logger.Category.SERVICE, Logger.Type.SCAN,
                    BleDetectionService.class.getSimpleName(),
                    "onStartCommand()", "Already executing command");
            return;
        }

        if (!isBusy()) {
            handleCommand2(p_intent);
        } else {
            pendingIntents.add(p_intent);
        }
    }

    private void handleCommand2(Intent p_intent) {
        int command = p_intent
                .getIntExtra("com.lorvivel.library.EXTRA_COMMAND", -1);
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN,
                getClass().getSimpleName(), "handleCommand()", "Command = "
                        + command);
        // This is set before dispatch so the service stays busy through the asynchronous scan or
        // GATT work that follows.
        currentCommand = command;
        switch (command) {
            case 1:
                // Senders must use this exact extra key string.
                forceServicesDiscovery = p_intent.getBooleanExtra("com.nerua.android.EXTRA_FORCE_SERVICES_DISCOVERY", false);
                scanForBleDevices();
                break;
            case 2:
                findGattServices2(p_intent);
                break;
        }
    }

    /**
     * Connects to the device given in the intent and records each service with its characteristic
     * UUIDs. It reads the manufacturer name if that characteristic exists, reports the device,
     * then disconnects. The command completes on the disconnected state, or at once on a failed
     * status.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void findGattServices2(Intent p_intent) {
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN,
                getClass().getSimpleName(), "findGattServices()",
                null);
        final BluetoothDevice device = p_intent
                .getParcelableExtra("android.bluetooth.device.extra.DEVICE");

        // With no device there is nothing to connect to, so the command finishes immediately and
        // the queue moves on.
        if (device == null) {
            onCommandCompleted();
            return;
        }

        device.connectGatt(this, false, new BluetoothGattCallback() {
            // This is filled in onServicesDiscovered and read again in onCharacteristicRead, so
            // the report still has the services when the manufacturer read finishes.
            JSONArray servicesArray;

            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    gatt.close();
                    onCommandCompleted();
                    return;
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // If discovery cannot start, this disconnects. Completion then comes from the
                    // resulting STATE_DISCONNECTED callback.
                    if (!gatt.discoverServices())
                        gatt.disconnect();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    onCommandCompleted();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                List<BluetoothGattService> gattServices = gatt.getServices();

                servicesArray = new JSONArray();
                BluetoothGattCharacteristic manuFacturerCharacteristic = null;

                for (BluetoothGattService s : gattServices) {
                    // Each entry looks like {"service_uuid": "...", "characteristics": ["uuid",
                    // ...]}. If a put fails, the partial object is still appended.
                    JSONObject objServices = new JSONObject();
                    try {
                        objServices.put("service_uuid", s.getUuid()
                                .toString());
                        JSONArray characteristicsArray = new JSONArray();

                        for (BluetoothGattCharacteristic c : s
                                .getCharacteristics()) {
                            characteristicsArray.put(c.getUuid()
                                    .toString());
                            // If more than one service exposes this characteristic, the last one
                            // found is read.
                            if (c.getUuid().toString()
                                    .equalsIgnoreCase(manufacturerNameUuid))
                                manuFacturerCharacteristic = c;
                        }
                        objServices.put("characteristics",
                                characteristicsArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    servicesArray.put(objServices);
                }

                // Without the manufacturer characteristic, the device is reported now with
                // services only. Otherwise the report waits for onCharacteristicRead so it can
                // include the name.
                if (manuFacturerCharacteristic == null) {
                    final JSONObject params = new JSONObject();

                    try {
                        params.put("services", servicesArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    deviceReporter.reportDevice(
                            BleDetectionService.this, device, params);
                    gatt.readRemoteRssi();
                    gatt.disconnect();
                } else
                    gatt.readCharacteristic(manuFacturerCharacteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // A failed read disconnects without reporting the device or sending a broadcast.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    return;
                }

                // Decodes the whole characteristic value as a string, starting at offset 0.
                String manufacturer = characteristic.getStringValue(0);
                JSONObject params = new JSONObject();
                try {
                    params.put("services", servicesArray);
                    params.put("manufacturer", manufacturer);
                } catch (JSONException e) {
                    e.printStackTrace();
                    gatt.disconnect();
                    return;
                }

                deviceReporter.reportDevice(BleDetectionService.this, device, params);
                gatt.readRemoteRssi();
                // This broadcast is only sent when the manufacturer name was read successfully.
                Intent intent = new Intent("com.lorvivel.android.ACTION_BLE_DEVICE_DISCOVERED");
                intent.putExtra("com.lorvivel.android.EXTRA_BLE_DEVICE_ADRESS", device.getAddress());
                intent.putExtra("com.lorvivel.android.EXTRA_BLE_DEVICE_MANUFACTOR_NAME", manufacturer);
                sendBroadcast(intent);
                gatt.disconnect();
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                deviceReporter.reportRssi(BleDetectionService.this, device, rssi);
            }
        });
    }

    /**
     * Stores the scan start time, then scans for 8 seconds. A device's first sighting only adds it
     * to foundDevices. Later sightings of the same address are recorded with their RSSI.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void scanForBleDevices() {
        // The timestamp is stored even if the adapter is off and no scan runs.
        UserSession.getInstance(this).setLongValue("KEY_LAST_BLE_SCAN", System.currentTimeMillis());
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN,
                BleDetectionService.class.getSimpleName(),
                "scanForBLEDevices()", null);

        BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Devices seen before get their scan recorded; new ones are only remembered
                if (isAlreadyFound(device)) {
                    scanRecorder.insertScan(BleDetectionService.this, System.currentTimeMillis(), rssi, device);
                    return;
                }
                foundDevices.add(device);
            }
        };

        // Clearing here means the first sighting of each device in every scan goes unrecorded.
        foundDevices.clear();
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            bluetoothAdapter.stopLeScan(callback);
            bluetoothAdapter.startLeScan(callback);
        }

        // stop scanning after 8 seconds
        Runnable stopScanTask = new Runnable() {
            @Override
            public void run() {
                // The adapter may have turned off during the 8 seconds, so its state is checked
                // again before stopping.
                if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    bluetoothAdapter.stopLeScan(callback);
                }
                // A scan asked with forced services discovery queues command 2 for each device
                // it found, which onCommandCompleted runs one after another.
                if (forceServicesDiscovery) {
                    for (BluetoothDevice device : foundDevices) {
                        pendingIntents.add(new Intent(BleDetectionService.this, BleDetectionService.class)
                                .putExtra("com.lorvivel.library.EXTRA_COMMAND", 2).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                    }
                }
                // Completion runs whether or not a scan actually started, so the command always
                // ends about 8 seconds later.
                onCommandCompleted();
            }
        };
        mainHandler.postDelayed(stopScanTask, 8000);
    }

    /**
     * Marks the service idle. If nothing is queued, the service stops. Otherwise the oldest queued
     * intent runs next, in first-in, first-out order.
     */
    protected synchronized void onCommandCompleted() {
        logger.log(Logger.Level.DEBUG,
                Logger.Category.SERVICE, Logger.Type.SCAN,
                BleDetectionService.class.getSimpleName(),
                "onCommandExecutionCompleted()", null);
        currentCommand = -1;

        if (pendingIntents.size() == 0) {
            stopSelf();
        } else
            handleCommand2(pendingIntents.remove(0));
    }

    private ArrayList<BluetoothDevice> foundDevices = new ArrayList();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Matches by address, ignoring case, with a linear search of the devices seen in the current
     * scan.
     */
    protected boolean isAlreadyFound(BluetoothDevice p_device) {
        for (BluetoothDevice device : foundDevices) {
            if (device.getAddress().equalsIgnoreCase(
                    p_device.getAddress())) {
                return true;
            }
        }

        return false;
    }

}
