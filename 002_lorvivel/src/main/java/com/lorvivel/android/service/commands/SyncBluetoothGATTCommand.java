package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.BluetoothDevicesTableHandler;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts GATT service data for one unsynced device per run and marks that device synced on success.
 */
public class SyncBluetoothGATTCommand extends Command {
    private boolean forceSync;
    private final String lastSyncErrorKey = "LAST_BLE_GATT_SYNC_ERROR_TIMESTAMP";

    /**
     * Creates a new Command instance from the given Bundle passed from an Intent
     *
     * @param svc         Service instance for referencing application resources.
     * @param intentExtra intent bundle to associate with this Command
     */
    public SyncBluetoothGATTCommand(Service svc, Intent intentExtra) {
        super(svc, intentExtra);
        this.forceSync = intentExtra.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        this.syncSource = NetworkUtils.getSyncSource(intentExtra);
    }

    /**
     * @param svc        Service instance for referencing application resources.
     * @param jsonObject JSONObject with saved parameters for this instance
     */
    public SyncBluetoothGATTCommand(Service svc, JSONObject jsonObject) {
        super(svc, jsonObject);
        this.forceSync = jsonObject.optBoolean("forceSync", false);
        this.syncSource = Consts.SyncSource.RetryFromNonSuccessfulSend;
    }

    /**
     * Execute this command. All processing / action takes place in here.
     */
    @Override
    public void execute2() {
        long lastError = settings.getPreferences().getLong(lastSyncErrorKey, 0);

        // Without forceSync, runs within one hour (1000 * 60 * 60 = 3,600,000 ms) of a failed post
        // are skipped; a stored 0 never blocks.
        if (!forceSync && System.currentTimeMillis() - lastError < 1000 * 60 * 60) {
            return;
        }

        // When offline the command is queued instead of dropped.
        if (!NetworkUtils.isNetworkConnected(service)) {
            PendingCommandTable.getInstance().enqueue(this);
            return;
        }
        final String  deviceGatt = "/gatt";
        // Resolves to BASE_URL + "api/logging/bluetooth/gatt".
        final String url = MapUrls.BASE_URL + "api/logging/bluetooth" + deviceGatt;

        try {
            JSONArray deviceGattServicesArray = BluetoothDevicesTableHandler.getInstance().getRecordsToSync(getService(), this.syncSource);

            if ( deviceGattServicesArray == null || deviceGattServicesArray.length() == 0) {
               return;
            }

            // Only the first unsynced device is sent, and its object is the whole request body;
            // the rest wait for later runs.
            final JSONObject device = deviceGattServicesArray.getJSONObject(0);
            JSONObject json = device;

            // send request
            LorvivelJsonRequest request = new LorvivelJsonRequest(settings,
                    Request.Method.POST,
                    url,
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, true);
                            try {
                                // The device is marked synced by its "address"; if that field is
                                // missing it stays unsynced, yet the error time is still cleared.
                                String address = device.getString("address");
                                BluetoothDevicesTableHandler.getInstance().markSynced(getService(), address);
                                analytics.log("Info", "synced sucessfully gatt services for device: " +address);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            settings.edit().putLong(lastSyncErrorKey, 0).commit();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, false);
                            try {
                                String address = device.getString("address");
                                analytics.log("Error", "failed perform gatt services sync for device: " + address);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Stores the failure time so the one-hour check applies to the next
                            // non-forced run.
                            settings.edit().putLong(lastSyncErrorKey, System.currentTimeMillis()).commit();
                            // failed to send - queue the command
                            PendingCommandTable.getInstance().enqueue(SyncBluetoothGATTCommand.this);

                        }
                    }
            );

            request.setShouldCache(false);
            request.setGzipEnabled(true);
            requestQueue.getRequestQueue().add(request);

        } catch (Exception e) {
            // A failure while reading or building the payload is only logged; the command is not
            // queued for retry.
            String err = "error during json creating in SyncBluetoothGATTCommand";
            if (e != null && e.getMessage() != null) {
                err = err + ": " + e.getMessage();
            }

            analytics.log("Error", err);
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean isQueueable() {
        return true;
    }

    @Override
    protected void fillJson(JSONObject target) throws JSONException {
        target.put("forceSync", this.forceSync);
    }
}
