/*
 * Sends each collection from MiscEventTable to the server as its own gzip-enabled POST, carrying
 * the collection's entries and name, and deletes that collection's events for its time window once
 * its POST succeeds. Without Wi-Fi only the "s_power_states" collection is sent; the others are
 * dropped from this run and the command is put in the pending table. Failures are logged, and the
 * events stay stored.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MiscEventTable;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsLoggingSyncCommand extends Command {

    public SensorsLoggingSyncCommand(Service service, Intent intent) {
        super(service, intent);
        syncSource = NetworkUtils.getSyncSource(intent);
    }

    public SensorsLoggingSyncCommand(Service service, JSONObject json) {
        super(service, json);
        syncSource = Consts.SyncSource.RetryFromNonSuccessfulSend;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
    }

    @Override
    public boolean isQueueable() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public void execute2() {
        final String url = ApiConfig.BASE_URL + "api/logging/sensors";
        // Keyed by collection name; each TimeWindow holds the entries to send and the start and
        // end times used for deletion.
        Map<String, TimeWindow> allCollections = MiscEventTable.getInstance().getCollections(getService());

        // Becomes true only if some collection other than the power states was removed, so a run
        // with nothing held back is not queued.
        boolean sensorStateRemoved = false;
        // if we do not have wifi connection we will send only "sensor power state"
        if (!NetworkUtils.isWifiConnected(service)){
            analytics.log("Info" , "Only sending misc events of power connected/disconnected, all the rest will be sent when wifi will be connected.");
            // Removal goes through the iterator because removing through the map during a for-each
            // loop would throw ConcurrentModificationException.
            Iterator<Map.Entry<String,TimeWindow>> iter = allCollections.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, TimeWindow> entry = iter.next();
                String key = entry.getKey();
                if (!key.equals("s_power_states")) {
                    iter.remove();
                    sensorStateRemoved = true;
                }
            }
            if (sensorStateRemoved) {
                PendingCommandTable.getInstance().enqueue(this);
            }
        }

        // An empty map sends nothing.
        if(null != allCollections && allCollections.size() > 0){
            for(final Map.Entry<String, TimeWindow> entry : allCollections.entrySet()){
                JSONObject postPayload = new JSONObject();
                // A JSONException only skips the failed put; the request is still sent with
                // whatever was added.
                try {
                    postPayload.put("items", entry.getValue().entries);
                    postPayload.put("collection", entry.getKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Kept final so the anonymous listeners can use it after the loop has moved on.
                final String collectionName = entry.getKey();
                LorvivelJsonRequest postRequest = new LorvivelJsonRequest(settings, Request.Method.POST, url, postPayload,
                        new Response.Listener<JSONObject>() {

                            public void onSyncSuccess(JSONObject jsonObject) {

                                FileLogger.getInstance(service).logRequest(url, Request.Method.POST, true);
                                // Deletion is bounded by the window's start and end times for this
                                // one collection.
                                MiscEventTable.getInstance().deleteEvents(service, collectionName, entry.getValue().startTime, entry.getValue().endTime);

                            }

                            @Override
                            public void onResponse(JSONObject object) {
                                onSyncSuccess(object);
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                FileLogger.getInstance(service).logRequest(url, Request.Method.POST, false);
                                // Nothing is deleted on failure, so the events can be sent again
                                // by a later run.
                                analytics.logException("Error", "Failed syncing " + collectionName + " to server", error);


                            }

                        });
                postRequest.setGzipEnabled(true);
                requestQueue.getRequestQueue().add(postRequest);
            }
        }
    }
}
