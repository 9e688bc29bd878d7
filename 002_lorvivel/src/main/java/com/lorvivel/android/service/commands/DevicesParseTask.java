/*
 * Runs on a background thread to turn a JSON reply holding a "devices" array into Device objects
 * and replace the stored device table with them. The owning DevicesResponseListener supplies the
 * JSON and, through its command, the service that every DeviceStore call receives.
 */
package com.lorvivel.android.service.commands;

import android.os.AsyncTask;

import com.lorvivel.resources.device.Device;
import com.lorvivel.core.DeviceStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class DevicesParseTask extends AsyncTask<Void, Void, Void> {

    final JSONObject json;
    final DevicesResponseListener owner;

    DevicesParseTask(DevicesResponseListener owner, JSONObject json) {
        this.owner = owner;
        this.json = json;
    }

    protected Void parseDevices(Void... voids) {
        ArrayList<Device> devices = new ArrayList<Device>();

        try {

            JSONArray devicesArrayJSONObject = json.getJSONArray("devices");
            for (int i = 0; i < devicesArrayJSONObject.length(); i++) {

                Device device = Device.fromJson(devicesArrayJSONObject.getJSONObject(i));

                devices.add(device);
            }

            // The table is cleared only after every element has parsed, so a parse error jumps to
            // the catch before anything is deleted and the old rows stay in place.
            DeviceStore.getInstance().clearTable(owner.command.getService());
            for (Device device : devices) {
                DeviceStore.getInstance().saveDevice(owner.command.getService(), device);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected Void doInBackground(Void... voids) {
        return parseDevices(voids);
    }
}
