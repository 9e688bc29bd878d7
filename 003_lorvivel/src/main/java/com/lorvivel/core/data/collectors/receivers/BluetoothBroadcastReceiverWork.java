package com.lorvivel.core.data.collectors.receivers;

import android.bluetooth.BluetoothClass;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.MiscEventTable;
import com.lorvivel.wtf.BluetoothDeviceStore;
import com.lorvivel.wtf.BluetoothTypeMapper;

/**
 * Runs one Bluetooth broadcast off the receiver thread. It stores the event, and for ACL_CONNECTED
 * it also records the device's mac. Every outcome, including a thrown error, ends in
 * Result.success(), so WorkManager never retries this work.
 */
public class BluetoothBroadcastReceiverWork extends Worker {

    /**
     * Cached from getInputData() in the constructor. Every read below, including the one in the
     * catch block, goes through this field.
     */
    public Data inputData;

    public BluetoothBroadcastReceiverWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        inputData = getInputData();
    }

    @NonNull
    @Override
    public Result doWork() {

        // Any Throwable is caught and logged rather than failing the work. This includes a null
        // eventName reaching equals() below.
        try {
            String eventName = inputData.getString("eventName");
            String name = inputData.getString("name");
            String mac = inputData.getString("mac");
            String uuids = inputData.getString("uuids");
            // A missing "device" key gives -1, which matches no case and leaves device as
            // "UNKNOWN".
            int mDeviceType = inputData.getInt("device", -1);
            // The value stored under "type" is passed to BluetoothTypeMapper as mRssi. Keep the
            // key and the variable paired when renaming either.
            int mRssi = inputData.getInt("type", -1);
            MiscEventTable eventStore = MiscEventTable.getInstance();

            // Default for any class code the switch does not list. A constant the switch lacks is
            // therefore stored as "UNKNOWN" until a case is added for it.
            String device = "UNKNOWN";
            // Each stored string is the name of the BluetoothClass.Device constant its case tests.
            // Keep them identical, because the string is what storeEvent receives.
            switch (mDeviceType) {
                case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                    device = "COMPUTER_UNCATEGORIZED";
                    break;
                case BluetoothClass.Device.COMPUTER_DESKTOP:
                    device = "COMPUTER_DESKTOP";
                    break;
                case BluetoothClass.Device.COMPUTER_SERVER:
                    device = "COMPUTER_SERVER";
                    break;
                case BluetoothClass.Device.COMPUTER_LAPTOP:
                    device = "COMPUTER_LAPTOP";
                    break;
                case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                    device = "COMPUTER_HANDHELD_PC_PDA";
                    break;
                case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                    device = "COMPUTER_PALM_SIZE_PC_PDA";
                    break;
                case BluetoothClass.Device.COMPUTER_WEARABLE:
                    device = "COMPUTER_WEARABLE";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                    device = "AUDIO_VIDEO_UNCATEGORIZED";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                    device = "AUDIO_VIDEO_WEARABLE_HEADSET";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                    device = "AUDIO_VIDEO_HANDSFREE";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                    device = "AUDIO_VIDEO_MICROPHONE";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                    device = "AUDIO_VIDEO_LOUDSPEAKER";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                    device = "AUDIO_VIDEO_HEADPHONES";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                    device = "AUDIO_VIDEO_PORTABLE_AUDIO";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                    device = "AUDIO_VIDEO_CAR_AUDIO";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                    device = "AUDIO_VIDEO_SET_TOP_BOX";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                    device = "AUDIO_VIDEO_HIFI_AUDIO";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                    device = "AUDIO_VIDEO_VCR";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                    device = "AUDIO_VIDEO_VIDEO_CAMERA";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                    device = "AUDIO_VIDEO_CAMCORDER";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                    device = "AUDIO_VIDEO_VIDEO_MONITOR";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                    device = "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                    device = "AUDIO_VIDEO_VIDEO_CONFERENCING";
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                    device = "AUDIO_VIDEO_VIDEO_GAMING_TOY";
                    break;
                case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                    device = "WEARABLE_UNCATEGORIZED";
                    break;
                case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                    device = "WEARABLE_WRIST_WATCH";
                    break;
                case BluetoothClass.Device.WEARABLE_PAGER:
                    device = "WEARABLE_PAGER";
                    break;
                case BluetoothClass.Device.WEARABLE_JACKET:
                    device = "WEARABLE_JACKET";
                    break;
                case BluetoothClass.Device.WEARABLE_HELMET:
                    device = "WEARABLE_HELMET";
                    break;
                case BluetoothClass.Device.WEARABLE_GLASSES:
                    device = "WEARABLE_GLASSES";
                    break;
                case BluetoothClass.Device.TOY_UNCATEGORIZED:
                    device = "TOY_UNCATEGORIZED";
                    break;
                case BluetoothClass.Device.TOY_ROBOT:
                    device = "TOY_ROBOT";
                    break;
                case BluetoothClass.Device.TOY_VEHICLE:
                    device = "TOY_VEHICLE";
                    break;
                case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                    device = "TOY_DOLL_ACTION_FIGURE";
                    break;
                case BluetoothClass.Device.TOY_CONTROLLER:
                    device = "TOY_CONTROLLER";
                    break;
                case BluetoothClass.Device.TOY_GAME:
                    device = "TOY_GAME";
                    break;
                case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                    device = "HEALTH_UNCATEGORIZED";
                    break;
                case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                    device = "HEALTH_BLOOD_PRESSURE";
                    break;
                case BluetoothClass.Device.HEALTH_THERMOMETER:
                    device = "HEALTH_THERMOMETER";
                    break;
                case BluetoothClass.Device.HEALTH_WEIGHING:
                    device = "HEALTH_WEIGHING";
                    break;
                case BluetoothClass.Device.HEALTH_GLUCOSE:
                    device = "HEALTH_GLUCOSE";
                    break;
                case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                    device = "HEALTH_PULSE_OXIMETER";
                    break;
                case BluetoothClass.Device.HEALTH_PULSE_RATE:
                    device = "HEALTH_PULSE_RATE";
                    break;
                case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                    device = "HEALTH_DATA_DISPLAY";
                    break;
                // Phone category
                case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                    device = "PHONE_UNCATEGORIZED";
                    break;
                case BluetoothClass.Device.PHONE_CELLULAR:
                    device = "PHONE_CELLULAR";
                    break;
                case BluetoothClass.Device.PHONE_CORDLESS:
                    device = "PHONE_CORDLESS";
                    break;
                case BluetoothClass.Device.PHONE_SMART:
                    device = "PHONE_SMART";
                    break;
                case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                    device = "PHONE_MODEM_OR_GATEWAY";
                    break;
                case BluetoothClass.Device.PHONE_ISDN:
                    device = "PHONE_ISDN";
                    break;
            }


            String deviceTypeMapped = BluetoothTypeMapper.mapType(mRssi);
            // The event is stored before the ACL_CONNECTED check, so it is kept even if the device
            // step below throws.
            eventStore.storeEvent(getApplicationContext(), eventName, name, mac, uuids, device, deviceTypeMapped);

            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT,
                    "BluetoothBroadcastReceiverWork", "storeEvent",
                    eventName + " " + name);

            // eventName is null when its key is absent. equals() then throws into the catch, after
            // the event has already been stored.
            if (eventName.equals("ACL_CONNECTED")) {
                // The contains check keeps this path from adding a mac that is already in the
                // list.
                if (!BluetoothDeviceStore.getInstance(getApplicationContext()).getDevices().contains(mac)) {
                    BluetoothDeviceStore.getInstance(getApplicationContext()).addDevice(mac);
                }

            }
        } catch (Throwable t) {
            // Reads straight from inputData because the locals are out of scope here. Absent keys
            // print as "null" in the message.
            Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.DEFAULT,
                    "BluetoothBroadcastReceiverWork", "storeEvent",
                    inputData.getString("eventName") + " " + inputData.getString("name"));
        }
        // Returned on both paths, so a failed run is visible only in the log.
        return Result.success();
    }
}
