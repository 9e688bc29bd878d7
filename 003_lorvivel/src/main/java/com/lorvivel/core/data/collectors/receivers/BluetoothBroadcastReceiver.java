package com.lorvivel.core.data.collectors.receivers;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.BluetoothTypeMapper;
import com.lorvivel.wtf.ConfigLoader;
import com.lorvivel.wtf.DatabaseWriter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns ACL connect and disconnect broadcasts into rows of the "bluetooth_connected" table, built
 * from the device extra of each intent.
 */
public class BluetoothBroadcastReceiver extends BaseBroadcastReceiver {

    @Override
    protected final String[] getActions() {
        return new String[]{
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED
        };
    }

    @Override
    protected final void handleExtra(Context context, String key, Object o) throws JSONException {
        // Only the device extra is decoded here; every other extra follows the base rule of
        // storing non-empty values.
        if (BluetoothDevice.EXTRA_DEVICE.equalsIgnoreCase(key)) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) o;

            if (bluetoothDevice == null) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BluetoothBroadcastReceiver", "handleExtraBLE()", "BluetoothDevice extracted from Intent is null");
                return;
            }

            try {
                String name = bluetoothDevice.getName();
                String mac = bluetoothDevice.getAddress();
                // Missing or empty name and address are stored as "UNKNOWN", so both keys are
                // written before the row is built.
                putParam("name", TextUtils.isEmpty(name) ? "UNKNOWN" : name);
                putParam("mac", TextUtils.isEmpty(mac) ? "UNKNOWN" : mac);

                BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
                if (bluetoothClass != null) {
                    // Raw device-class integer; when the class is null nothing is written here and
                    // the read below falls back to -1 unless an earlier broadcast left a value.
                    putParam("device", bluetoothClass.getDeviceClass());
                }

                // getUuids needs API 15; below that no "uuids" key is written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                    // May be null; a null or empty array still yields an empty JSON list.
                    ParcelUuid[] parcelUuids = bluetoothDevice.getUuids();
                    JSONArray uuids = new JSONArray();
                    if (parcelUuids != null && parcelUuids.length > 0) {
                        for (ParcelUuid parcelUuid : parcelUuids) {
                            uuids.put(parcelUuid.getUuid().toString());
                        }
                    }

                    // Stored as JSON text, not as an array, so even an empty list becomes the
                    // two-character string "[]" and passes the non-empty check below.
                    putParam("uuids", uuids.toString());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // getType needs API 18; below that no "type" key is written and the read below
                    // yields -1.
                    putParam("type", bluetoothDevice.getType());
                }

                // Values are read back from params rather than the locals above, so missing
                // strings become "" and missing integers -1.
                if (params != null) {
                    final String bleName = params.optString("name");
                    final String bleMac = params.optString("mac");
                    final String bleUuids = params.optString("uuids");
                    final int bleDevice = params.optInt("device", -1);
                    final int bleType = params.optInt("type", -1);

                    ConfigLoader.getInstance();
                    // Text after the last dot of the action, e.g.
                    // "android.bluetooth.device.action.ACL_CONNECTED" gives "ACL_CONNECTED". The
                    // action field is set in handleBroadcast before any extra is handled.
                    String eventType = action.substring(action.lastIndexOf('.') + 1);
                    String bleDeviceDecoded;
                    // Maps the device-class integer to the name of its BluetoothClass.Device
                    // constant; -1 and any value not listed become "UNKNOWN", so "device" is
                    // always present in the row.
                    switch (bleDevice) {

                        case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                            bleDeviceDecoded = "AUDIO_VIDEO_CAMCORDER";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                            bleDeviceDecoded = "AUDIO_VIDEO_CAR_AUDIO";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                            bleDeviceDecoded = "AUDIO_VIDEO_HANDSFREE";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                            bleDeviceDecoded = "AUDIO_VIDEO_HEADPHONES";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                            bleDeviceDecoded = "AUDIO_VIDEO_HIFI_AUDIO";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                            bleDeviceDecoded = "AUDIO_VIDEO_LOUDSPEAKER";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                            bleDeviceDecoded = "AUDIO_VIDEO_MICROPHONE";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                            bleDeviceDecoded = "AUDIO_VIDEO_PORTABLE_AUDIO";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                            bleDeviceDecoded = "AUDIO_VIDEO_SET_TOP_BOX";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                            bleDeviceDecoded = "AUDIO_VIDEO_UNCATEGORIZED";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                            bleDeviceDecoded = "AUDIO_VIDEO_VCR";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                            bleDeviceDecoded = "AUDIO_VIDEO_VIDEO_CAMERA";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                            bleDeviceDecoded = "AUDIO_VIDEO_VIDEO_CONFERENCING";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                            bleDeviceDecoded = "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                            bleDeviceDecoded = "AUDIO_VIDEO_VIDEO_GAMING_TOY";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                            bleDeviceDecoded = "AUDIO_VIDEO_VIDEO_MONITOR";
                            break;
                        case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                            bleDeviceDecoded = "AUDIO_VIDEO_WEARABLE_HEADSET";
                            break;
                        case BluetoothClass.Device.COMPUTER_DESKTOP:
                            bleDeviceDecoded = "COMPUTER_DESKTOP";
                            break;
                        case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                            bleDeviceDecoded = "COMPUTER_HANDHELD_PC_PDA";
                            break;
                        case BluetoothClass.Device.COMPUTER_LAPTOP:
                            bleDeviceDecoded = "COMPUTER_LAPTOP";
                            break;
                        case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                            bleDeviceDecoded = "COMPUTER_PALM_SIZE_PC_PDA";
                            break;
                        case BluetoothClass.Device.COMPUTER_SERVER:
                            bleDeviceDecoded = "COMPUTER_SERVER";
                            break;
                        case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                            bleDeviceDecoded = "COMPUTER_UNCATEGORIZED";
                            break;
                        case BluetoothClass.Device.COMPUTER_WEARABLE:
                            bleDeviceDecoded = "COMPUTER_WEARABLE";
                            break;
                        case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                            bleDeviceDecoded = "HEALTH_BLOOD_PRESSURE";
                            break;
                        case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                            bleDeviceDecoded = "HEALTH_DATA_DISPLAY";
                            break;
                        case BluetoothClass.Device.HEALTH_GLUCOSE:
                            bleDeviceDecoded = "HEALTH_GLUCOSE";
                            break;
                        case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                            bleDeviceDecoded = "HEALTH_PULSE_OXIMETER";
                            break;
                        case BluetoothClass.Device.HEALTH_PULSE_RATE:
                            bleDeviceDecoded = "HEALTH_PULSE_RATE";
                            break;
                        case BluetoothClass.Device.HEALTH_THERMOMETER:
                            bleDeviceDecoded = "HEALTH_THERMOMETER";
                            break;
                        case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                            bleDeviceDecoded = "HEALTH_UNCATEGORIZED";
                            break;
                        case BluetoothClass.Device.HEALTH_WEIGHING:
                            bleDeviceDecoded = "HEALTH_WEIGHING";
                            break;
                        case BluetoothClass.Device.PHONE_CELLULAR:
                            bleDeviceDecoded = "PHONE_CELLULAR";
                            break;
                        case BluetoothClass.Device.PHONE_CORDLESS:
                            bleDeviceDecoded = "PHONE_CORDLESS";
                            break;
                        case BluetoothClass.Device.PHONE_ISDN:
                            bleDeviceDecoded = "PHONE_ISDN";
                            break;
                        case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                            bleDeviceDecoded = "PHONE_MODEM_OR_GATEWAY";
                            break;
                        case BluetoothClass.Device.PHONE_SMART:
                            bleDeviceDecoded = "PHONE_SMART";
                            break;
                        case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                            bleDeviceDecoded = "PHONE_UNCATEGORIZED";
                            break;
                        case BluetoothClass.Device.TOY_CONTROLLER:
                            bleDeviceDecoded = "TOY_CONTROLLER";
                            break;
                        case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                            bleDeviceDecoded = "TOY_DOLL_ACTION_FIGURE";
                            break;
                        case BluetoothClass.Device.TOY_GAME:
                            bleDeviceDecoded = "TOY_GAME";
                            break;
                        case BluetoothClass.Device.TOY_ROBOT:
                            bleDeviceDecoded = "TOY_ROBOT";
                            break;
                        case BluetoothClass.Device.TOY_UNCATEGORIZED:
                            bleDeviceDecoded = "TOY_UNCATEGORIZED";
                            break;
                        case BluetoothClass.Device.TOY_VEHICLE:
                            bleDeviceDecoded = "TOY_VEHICLE";
                            break;
                        case BluetoothClass.Device.WEARABLE_GLASSES:
                            bleDeviceDecoded = "WEARABLE_GLASSES";
                            break;
                        case BluetoothClass.Device.WEARABLE_HELMET:
                            bleDeviceDecoded = "WEARABLE_HELMET";
                            break;
                        case BluetoothClass.Device.WEARABLE_JACKET:
                            bleDeviceDecoded = "WEARABLE_JACKET";
                            break;
                        case BluetoothClass.Device.WEARABLE_PAGER:
                            bleDeviceDecoded = "WEARABLE_PAGER";
                            break;
                        case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                            bleDeviceDecoded = "WEARABLE_UNCATEGORIZED";
                            break;
                        case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                            bleDeviceDecoded = "WEARABLE_WRIST_WATCH";
                            break;
                        default:
                            bleDeviceDecoded = "UNKNOWN";
                            break;
                    }

                    // Decoded from the "type" value, which is -1 when it was never written.
                    String bleTypeDecoded = BluetoothTypeMapper.map(bleType);

                    // A row is written only for a non-empty event type; an action ending in a dot
                    // yields an empty type and no row.
                    if (!TextUtils.isEmpty(eventType)) {

                        ContentValues values = new ContentValues();
                        // Seconds since the epoch, as in BaseBroadcastReceiver.
                        values.put("timestamp", System.currentTimeMillis() / 1000);
                        values.put("event_type", eventType);
                        // Empty values are left out of the row rather than stored as empty
                        // strings.
                        if (!TextUtils.isEmpty(bleName)) {
                            values.put("name", bleName);
                        }
                        if (!TextUtils.isEmpty(bleMac)) {
                            values.put("mac", bleMac);
                        }
                        if (!TextUtils.isEmpty(bleUuids)) {
                            values.put("uuids", bleUuids);
                        }
                        if (!TextUtils.isEmpty(bleDeviceDecoded)) {
                            values.put("device", bleDeviceDecoded);
                        }
                        if (!TextUtils.isEmpty(bleTypeDecoded)) {
                            values.put("type", bleTypeDecoded);
                        }
                        // Connect and disconnect events share this table and are told apart only
                        // by event_type.
                        DatabaseWriter.write(context, "bluetooth_connected", values);
                    }
                }
            } catch (NullPointerException ex) {
                // A NullPointerException from any step above is logged and no row is written for
                // this device.
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.RECEIVER, "BluetoothBroadcastReceiver", "handleExtraBLE()", ex);
            }
        } else {
            super.handleExtra(context, key, o);
        }
    }

}
