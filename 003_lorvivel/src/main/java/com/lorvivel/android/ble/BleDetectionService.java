/*
 * Runs Bluetooth LE commands one at a time, each started from an intent: command 1 scans for
 * nearby devices for eight seconds and stores repeat sightings, and command 2 connects to one
 * device over GATT and stores its service layout and, when present, its manufacturer name.
 * handleCommand2 admits intents, and handleCommand3 dispatches them and sets commandType. Every
 * path ends in onCommandCompleted, which starts the next queued intent or stops the service. The
 * service accepts work only after onCreate has set ready, and the queue and command state are
 * changed only inside synchronized methods.
 */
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lorvivel.android.database.BluetoothDetectedTableHandler;
import com.lorvivel.android.database.BluetoothDevicesTableHandler;
import com.lorvivel.android.service.BaseService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleDetectionService extends BaseService {

    /**
     * Assigned only in onCreate, after the LE feature check; it stays null when the service stops
     * because the feature is missing.
     */
    private BluetoothAdapter bluetoothAdapter;

    private IBinder binder = new LocalBinder();
    /**
     * -1 means idle. Otherwise it holds the number of the command being executed, so a running
     * scan reads as 1 and a GATT discovery as 2.
     */
    private int commandType = -1;
    private BluetoothDetectedTableHandler scanResultStore;
    private BluetoothDevicesTableHandler deviceReporter;
    private SettingsStore tokenManager;
    private Handler handler2;
    /**
     * True only when the LE feature exists and the adapter is present and enabled; handleCommand2
     * drops every intent while this is false.
     */
    private boolean ready;
    /**
     * A first-in, first-out queue of commands that arrived while another was running;
     * onCommandCompleted always takes index 0.
     */
    private ArrayList<Intent> pendingIntents;
    /**
     * The standard Bluetooth SIG Manufacturer Name String characteristic UUID;
     * onServicesDiscovered compares it case-insensitively against each characteristic.
     */
    private final String manufacturerNameUuid = "00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * Has no members, so a bound client gets only a handle and cannot call into the service
     * through it.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared before the checks, so each early return below leaves the service refusing
        // commands.
        ready = false;
        handler2 = new Handler();
        pendingIntents = new ArrayList<>();
        tokenManager = SettingsStore.getInstance(getApplicationContext());
        deviceReporter = BluetoothDevicesTableHandler.getInstance();
        scanResultStore = BluetoothDetectedTableHandler.getInstance();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            stopSelf();
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            stopSelf();
            return;
        }

        // A present but switched-off adapter also announces the state through a broadcast before
        // stopping, unlike the two cases above.
        if (!bluetoothAdapter.isEnabled()) {
            sendBroadcast(new Intent("com.lorvivel.android.ACTION_BLUETOOTH_IS_DISABLED"));
            stopSelf();
            return;
        }

        ready = true;
    }



    public boolean isCommandRunning() {
        return commandType != -1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets commandType before dispatching, so isCommandRunning reports true for the whole scan or
     * GATT exchange until onCommandCompleted resets it.
     */
    private void handleCommand3(Intent intent) {
        int command = intent.getIntExtra("com.lorvivel.library.EXTRA_COMMAND", -1);
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "handleCommand()", "Command = " + command);
        commandType = command;
        switch (command) {
            case 1:
                forceServicesDiscovery = intent.getBooleanExtra("com.nerua.android.EXTRA_FORCE_SERVICES_DISCOVERY", false);
                scanForBleDevices();
                break;
            case 2:
                findGattServices2(intent);
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void findGattServices2(Intent intent) {
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "findGattServices()", null);
        // The target device comes from the standard BluetoothDevice.EXTRA_DEVICE extra.
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Completing at once keeps the queue moving when the intent carries no device.
        if (device == null){
            onCommandCompleted();
            return;
        }
        // autoConnect is false, so this is a single direct connection attempt and the callbacks
        // below drive the rest of the exchange.
        device.connectGatt(this, false, new BluetoothGattCallback() {
            // Filled by onServicesDiscovered and read again by onCharacteristicRead, which needs
            // the service list after the manufacturer read returns.
            JSONArray servicesJson;
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // A failed status closes the connection and ends the command at once, whatever the
                // new state is.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    gatt.close();
                    onCommandCompleted();
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Attempts to discover services after successful connection.
                    if (!gatt.discoverServices())
                        gatt.disconnect();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Every disconnect requested in the other callbacks ends here, so this branch
                    // is what closes the GATT object and finishes the command on success paths.
                    gatt.close();
                    onCommandCompleted();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                BluetoothGattCharacteristic manufacturerNameCharacteristic = null;
                List<BluetoothGattService> services = gatt.getServices();
                // Each entry has the form {"service_uuid": ..., "characteristics": [uuid, ...]},
                // for example one service with two characteristic UUIDs listed.
                servicesJson = new JSONArray();
                JSONObject object;
                for (BluetoothGattService service: services) {
                    object= new JSONObject();
                    try {
                        object.put("service_uuid", service.getUuid().toString());
                        JSONArray charsArray = new JSONArray();
                        for (BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
                            charsArray.put(characteristic.getUuid().toString());
                            // When more than one service exposes a matching characteristic, the
                            // last one found is the one read.
                            if (characteristic.getUuid().toString().equalsIgnoreCase(manufacturerNameUuid))
                                manufacturerNameCharacteristic = characteristic;
                        }
                        object.put("characteristics", charsArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The object is added even when a put failed, so that service can appear
                    // without some of its keys.
                    servicesJson.put(object);
                }

                // With no manufacturer characteristic, the device is saved with its services only,
                // and no discovery broadcast is sent.
                if (manufacturerNameCharacteristic == null) {
                    object = new JSONObject();
                    try {
                        object.put("services", servicesJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    deviceReporter.saveDevice(BleDetectionService.this, device, object);
                    gatt.readRemoteRssi();
                    gatt.disconnect();
                } else {
                    // The value arrives in onCharacteristicRead, which finishes the save and the
                    // disconnect.
                    gatt.readCharacteristic(manufacturerNameCharacteristic);
                }

            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // A failed read disconnects without saving anything for this device.
                if (status != BluetoothGatt.GATT_SUCCESS){
                    gatt.disconnect();
                    return;
                }
                // Decodes the whole characteristic value, starting at byte 0, as a string.
                final String manufacturerName = characteristic.getStringValue(0);
                JSONObject object = new JSONObject();
                try {
                    object.put("services", servicesJson);
                    object.put("manufacturer", manufacturerName);
                } catch (JSONException e) {
                    e.printStackTrace();
                    gatt.disconnect();
                    return;
                }
                deviceReporter.saveDevice(BleDetectionService.this, device, object);
                gatt.readRemoteRssi();
                // Sent only on this path, after the device row is saved, carrying the address and
                // the manufacturer name read above.
                Intent i = new Intent("com.lorvivel.android.ACTION_BLE_DEVICE_DISCOVERED");
                i.putExtra("com.lorvivel.android.EXTRA_BLE_DEVICE_ADRESS", device.getAddress());
                i.putExtra("com.lorvivel.android.EXTRA_BLE_DEVICE_MANUFACTOR_NAME", manufacturerName);
                sendBroadcast(i);
                gatt.disconnect();
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                // Records the value without checking status.
                deviceReporter.updateRssi(BleDetectionService.this, device, rssi);
            }


        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void scanForBleDevices() {
        // The scan start time is stored before anything else, so it is written even when the
        // adapter turns out not to be on.
        SettingsStore.getInstance(this).putLong("KEY_LAST_BLE_SCAN", System.currentTimeMillis());
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, BleDetectionService.class.getSimpleName(), "scanForBLEDevices()", null);
        final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The first sighting of an address in a scan only adds it to foundDevices. Later
                // sightings of the same address during the scan are stored with a timestamp and
                // the RSSI, so a device seen three times yields two saved rows.
                if (isDeviceFound(device)){
                    scanResultStore.saveDevice(BleDetectionService.this, System.currentTimeMillis(), rssi, device);
                } else {
                    foundDevices.add(device);
                }
            }
        };
        // Cleared before starting, so sightings from an earlier scan do not count as repeats in
        // this one.
        foundDevices.clear();
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            // Stopping first is done before each start, for this new callback object.
            bluetoothAdapter.stopLeScan(scanCallback);
            bluetoothAdapter.startLeScan(scanCallback);
        }

        // Completes the command even when the adapter was off and no scan ran, so the queue still
        // advances after the delay.
        Runnable stopLEscan = new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                    bluetoothAdapter.stopLeScan(scanCallback);
                onCommandCompleted();
            }
        };

        // Stops scanning after a pre-defined scan period.
        int SCAN_PERIOD = 8000;
        // The Handler was created in onCreate, so the stop runs on that thread's looper 8000 ms,
        // that is 8 s, after the scan starts.
        handler2.postDelayed(stopLEscan, SCAN_PERIOD);
    }

    /**
     * Synchronized with handleCommand2 so that a command arriving while this runs is either queued
     * before the check or sees commandType as -1.
     */
    protected synchronized void onCommandCompleted() {
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, BleDetectionService.class.getSimpleName(), "onCommandExecutionCompleted()", null);
        commandType = -1;
        // An empty queue stops the service; otherwise the oldest queued intent starts immediately,
        // still under this lock.
        if (pendingIntents.size() == 0) {
            stopSelf();
        } else {
            handleCommand3(pendingIntents.remove(0));
        }
    }

    /**
     * Holds the devices seen in the current scan; they are matched by address, ignoring case.
     */
    private ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    private boolean forceServicesDiscovery = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A linear search over the scan's devices, comparing addresses while ignoring case.
     */
    protected boolean isDeviceFound(BluetoothDevice device) {
        for (BluetoothDevice d: foundDevices)
            if (d.getAddress().equalsIgnoreCase(device.getAddress()))
                return true;
        return false;
    }

    @Override
    protected synchronized void handleCommand2(Intent intent) {
        if (intent == null)
            return;
        // Requires both a stored access token and a ready adapter; otherwise the intent is logged
        // and dropped, not queued.
        if (tokenManager.getAccessToken() == null || !ready) {
            logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "onStartCommand()", "access token is null or BLE not supproted");
            return;
        }
        int command = intent.getIntExtra("com.lorvivel.library.EXTRA_COMMAND", -1);
        // A scan request that arrives while any command runs is dropped, but other commands queue.
        // For example, while a scan runs, a command 2 intent is queued and a second command 1
        // intent is ignored.
        if (isCommandRunning() && command == 1) {
            logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, BleDetectionService.class.getSimpleName(), "onStartCommand()", "Already executing command");
            return;
        }

        if (!isCommandRunning()) {
            handleCommand3(intent);
        } else {
            pendingIntents.add(intent);
        }
    }


}
