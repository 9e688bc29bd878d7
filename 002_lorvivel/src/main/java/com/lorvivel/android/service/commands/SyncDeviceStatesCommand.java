package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.android.database.DeviceStateStore;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts device-state records and deletes the sent range on success; it sends only while Wi-Fi is
 * enabled.
 */
public class SyncDeviceStatesCommand extends Command {

    public SyncDeviceStatesCommand(Service svc, JSONObject oldParams) {
        super(svc, oldParams);
    }

    public SyncDeviceStatesCommand(Service svc, Intent extras) {
        super(svc, extras);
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
    public void execute2() {
        try {
            // Records are read before the Wi-Fi check, with a null sync source.
            final TimeWindow unsyncedRecords = DeviceStateStore.getInstance().getUnsyncedRecords(getService(),null);
            // When isWifiEnabled is false the command is queued rather than sent over another
            // network.
            if(!NetworkUtils.isWifiEnabled(service)){
                PendingCommandTable.getInstance().enqueue(this);
                return;
            }

            // Nothing is sent when there are no records.
            if(unsyncedRecords != null && unsyncedRecords.entries!= null && unsyncedRecords.entries.length() > 0){
                final String url = ApiConfig.API_BASE_URL + "api/logging/device_states";

                final JSONObject requestJson = new JSONObject();
                requestJson.put("items",unsyncedRecords.entries);

                try {
                    // Uses the PreferencesManager and RequestManager instances here instead of the
                    // inherited settings and requestQueue.
                    LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(getService()),
                            Request.Method.POST,
                            url,
                            requestJson,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    FileLogger.getInstance(service).logRequest(url, Request.Method.POST, true);
                                    // Deletes by the window's start and end times, not the whole
                                    // table.
                                    DeviceStateStore.getInstance().deleteRange(getService(), unsyncedRecords.startTime,unsyncedRecords.endTime);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    PendingCommandTable.getInstance().enqueue(SyncDeviceStatesCommand.this);
                                    FileLogger.getInstance(service).logRequest(url, Request.Method.POST, false);
                                }
                            }
                    );

                    RequestManager.getInstance(getService()).getRequestQueue().add(request);
                }catch (OutOfMemoryError e){
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean isQueueable() {
        return false;
    }

    /**
     * Nothing to save: a restored command carries only the base state.
     */
    @Override
    protected void fillJson(JSONObject target) throws JSONException {

    }
}
