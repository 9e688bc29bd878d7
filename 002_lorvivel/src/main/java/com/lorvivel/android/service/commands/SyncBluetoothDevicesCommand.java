package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.core.BluetoothTable;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts unsynced Bluetooth detections to the server and, on success, deletes the time range that
 * was sent.
 */
public class SyncBluetoothDevicesCommand extends Command {
    private boolean forceSync;
    /**
     * Holds the time of the last failed post; reset to 0 after a successful one.
     */
    private final String lastSyncErrorKey = "LAST_BLE_SYNC_ERROR_TIMESTAMP";

    /**
     * Creates a new Command instance from the given intent bundle.
     *
     * @param service     Service instance
     * @param intentExtra intent to associate with this Command
     */
    public SyncBluetoothDevicesCommand(Service service, Intent intentExtra) {
        super(service, intentExtra);
        // forceSync lets execute2 go ahead even when the last error is not stale.
        this.forceSync = intentExtra.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        this.syncSource = NetworkUtils.getSyncSource(intentExtra);
    }

    /**
     * Creates a new Command instance from the given JSONObject
     *
     * @param sv          Service instance
     * @param jsonObject JSONObject with saved parameters for this instance
     */
    public SyncBluetoothDevicesCommand(Service sv, JSONObject jsonObject) {
        super(sv, jsonObject);
        this.forceSync = jsonObject.optBoolean("forceSync", false);
        // A command restored from saved JSON is always tagged as a retry, whatever source it first
        // had.
        this.syncSource = Consts.SyncSource.RetryFromNonSuccessfulSend;
    }

    @Override
    public void execute2() {
        // Without forceSync the sync runs only when isStale accepts the stored error time, which
        // defaults to 0 when none was recorded.
        boolean skipSync = !forceSync && !isStale(
                settings.getPreferences().getLong(lastSyncErrorKey, 0));

        if (skipSync)
            return;

        final String url = MapUrls.BASE_URL + "api/logging/bluetooth";

        JSONArray devices = null;
        try {
            // get detected Bluetooth devices
            final TimeWindow window = BluetoothTable.getInstance().getUnsyncedRecords(getService(), this.syncSource);
            // A null window is treated the same as an empty one.
            devices = (window == null) ? null : window.entries;

            if (devices == null || devices.length() == 0) {
                return;
            }

            sendItems(devices, url);

            //keep for Response.Listener()
            final JSONArray items = devices;

            // create json
            JSONObject json = new JSONObject();
            json.put("devices", items);

            // send request
            LorvivelJsonRequest request = new LorvivelJsonRequest(settings,
                    Request.Method.POST,
                    url,
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, true);
                            // Deletes by the window's start and end times rather than clearing the
                            // whole table.
                            BluetoothTable.getInstance().deleteRange(service, window.startTime, window.endTime);
                            BluetoothTable.getInstance().deleteOldRecords(getService());
                            analytics.log("Info", "detected Bluetooth devices synced succsessfully with server (" + items.length() + " records).  deleted all detected Bluetooth devices database table");
                            // Clears the error time so the next run is not held back by the
                            // staleness check.
                            settings.edit().putLong(lastSyncErrorKey, 0).commit();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, false);
                            String errorString = "error during connction to server in postDetectedBluetoothDevices: ";
                            if (volleyError != null && volleyError.getMessage() != null) {
                                errorString = errorString + volleyError.getMessage();
                            }
                            Log.w(SyncBluetoothDevicesCommand.class.getSimpleName(), errorString);
                            analytics.log("Error", errorString);

                            // The failure time is stored before queueing; the check at the top of
                            // execute2 reads it on the next run.
                            settings.edit().putLong(lastSyncErrorKey, System.currentTimeMillis()).commit();
                            // failed to send - queue the command
                            PendingCommandTable.getInstance().enqueue(SyncBluetoothDevicesCommand.this);

                        }
                    }
            );

            // The POST response is not cached and the body is sent gzipped.
            request.setShouldCache(false);
            request.setGzipEnabled(true);
            requestQueue.getRequestQueue().add(request);

        } catch (Exception e) {
            // A failure while reading or building the payload is only logged; the command is not
            // queued for retry.
            String err = "error during json creating in postDetectedBluetoothDevices";
            if (e != null && e.getMessage() != null) {
                err = err + ": " + e.getMessage();
            }

            analytics.log("Error", err);
            e.printStackTrace();
        }


    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * @return true if this command supports queueing.
     */
    @Override
    public boolean isQueueable() {
        return true;
    }

    @Override
    protected void fillJson(JSONObject target) throws JSONException {
        target.put("forceSync", this.forceSync);
    }

}
