/*
 * Uploads a batch of recorded Bluetooth sightings to the logging endpoint and, once the server
 * accepts it, deletes that batch from the local table. A stored failure timestamp throttles runs.
 * A failed POST records the current time, isDueForRetry decides from that time whether to try
 * again, and a success resets it to 0. forceSync skips that check and survives persistence through
 * fillJson and the JSON constructor.
 */
package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.BluetoothDetectedTableHandler;
import com.lorvivel.android.object.SyncBatch;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ApiRequest2;
import com.lorvivel.command.Endpoints;
import com.lorvivel.command.ServiceCommand;
import com.lorvivel.command.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncBleVisibleDevicesCommand extends ServiceCommand {

    /**
     * SharedPreferences key for the last failure time. A value of 0, which is both the default and
     * what a success writes, means no failure since the last success.
     */
    private final String lastErrorKey = "LAST_BLE_SYNC_ERROR_TIMESTAMP";
    private boolean forceSync;

    public SyncBleVisibleDevicesCommand(Context context, Intent intent) {
        super(context, intent);
        this.forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        // A command restored from JSON gets RetryAfterNetworkConnection instead, so the original
        // source is not kept.
        this.syncSource = DeviceUtils.getSyncSource(intent);
    }

    public SyncBleVisibleDevicesCommand(Context context, JSONObject parameters) {
        super(context, parameters);
        // Reads the key that fillJson writes, defaulting to false when it is missing.
        forceSync = parameters.optBoolean("forceSync", false);
        syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void executeOnline2() {

        long lastErrorTime = SettingsStore.getInstance(context).getPreferences().getLong(lastErrorKey, 0);
        boolean shouldRunApi = this.isDueForRetry(lastErrorTime);

        String apiEnablers = String.format("syncSource: %s, forceSync: %s shouldRunApi: %s",
                syncSource.name(), this.forceSync, shouldRunApi
        );

        logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.SYNC,
                "SyncBleVisibleDevicesCommand", "executeOnline()", apiEnablers);

        // With forceSync false and a failure recent enough that isDueForRetry says no, nothing is
        // read or sent. With forceSync true the request goes out regardless of the timestamp.
        if(!forceSync && !shouldRunApi) {
            return;
        }

        final String url = Endpoints.loggingUrl + "api/logging/bluetooth";

        try {

            // The batch is final so the success callback can pass its start and end bounds to
            // deleteInRange.
            final SyncBatch batch = BluetoothDetectedTableHandler.getInstance()
                    .getSyncBatch(getContext(), syncSource);

            JSONArray devices = batch == null ? null : batch.items;

            // No batch or an empty one ends the run quietly without touching the error timestamp.
            if(devices==null || devices.length()==0)
                return;

            sendDataArray(devices, url);

            JSONObject parameters = new JSONObject();
            // The body is {"devices": [...]}, holding the batch items as they came from the table.
            parameters.put("devices", devices);

            ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Request.Method.POST, url,
                    parameters,
                    retryCount,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            logger.log(Logger.Level.INFO
                                    , Logger.Category.COMMAND
                                    , Logger.Type.CALLBACK
                                    , "SyncBleVisibleDevicesCommand"
                                    , "executeOnline()"
                                    , "Success");

                            BluetoothDetectedTableHandler.getInstance().deleteInRange(context, batch.start, batch.end);
                            // The sent range is deleted first, then deleteOldRecords prunes
                            // further, then the failure timestamp is cleared so the next run is
                            // not throttled.
                            BluetoothDetectedTableHandler.getInstance().deleteOldRecords(getContext());
                            SettingsStore.getInstance(context).getEditor()
                                    .putLong(lastErrorKey, 0)
                                    .commit();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Stores the current time as the failure time, which isDueForRetry
                            // reads on later runs.
                            SettingsStore.getInstance(context).getEditor()
                                    .putLong(lastErrorKey, System.currentTimeMillis())
                                    .commit();

                            String requestFailure = String.format("Request Failed: %s", error);
                            logger.log(Logger.Level.ERROR
                                    , Logger.Category.COMMAND
                                    , Logger.Type.CALLBACK
                                    , "SyncBleVisibleDevicesCommand"
                                    , "executeOnline()"
                                    , requestFailure);

                            handleRequestFailure(url, Request.Method.POST);
                        }
                    });

            request.setSyncSource(syncSource.name());
            request.setChunkNumber(chunkNumber);
            // chunkNumber comes from the base class; caching is turned off for this upload.
            request.setShouldCache(false);
            request.setSyncRequest(true);
            request.setDataFormatVersion("1");
            storage.getRequestQueue().add(request);

        } catch (Exception e) {
            // An exception from the table read or the JSON building is logged and swallowed, and
            // no timestamp is written in that case.
            logger.logException(Logger.Level.ERROR, Logger.Category.COMMAND,
                    "SyncBleVisibleDevicesCommand", "executeOnline()", e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean runsOnline() {
        return true;
    }

    public boolean isRetryable() {
        return false;
    }

    @Override
    public void executeOffline() {

    }

    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean runsOffline() {
        return false;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        // Only forceSync is saved; the sync source is not.
        json.put("forceSync", forceSync);
    }
}
