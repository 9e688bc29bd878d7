package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DataRecorder;
import com.lorvivel.android.object.SyncBatch;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each unsynced sensor batch as its own POST, one per collection key.
 */
public class SensorsSyncCommand extends SyncGuardCommand {

    public SensorsSyncCommand(Context context, Intent intent) {
        super(context, intent);
        syncSource = DeviceUtils.getSyncSource(intent);
    }

    public SensorsSyncCommand(Context context, JSONObject args) {
        super(context, args);
        syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void executeOnline2() {
        final boolean shouldRunCommand = isSyncAllowed(SettingsStore.getInstance(context).getLastSensorsSyncTime());
        String msgLine2 = String.format("SyncSource: %s shouldRun: %s", this.syncSource.name(), Boolean.valueOf(shouldRunCommand));
        Logger.log(context, Logger.Level.DEBUG,
                Logger.Category.COMMAND,
                Logger.Type.SYNC,
                "SyncSensorsCommand", "executeOnline()", msgLine2);
        if (!shouldRunCommand) {
            return;
        }
        Map<String, SyncBatch> sendBulk = DataRecorder.getInstance().getEventsByCollection(getContext());
        if (sendBulk != null && sendBulk.size() > 0) {
            // Each collection gets its own request and chunk number; chunkNumber is advanced after
            // each request is set up.
            for (final Map.Entry<String, SyncBatch> entry : sendBulk.entrySet()) {
                JSONObject body = new JSONObject();
                try {
                    // If a put fails, the request is still sent with whatever body was built so
                    // far.
                    body.put("items", entry.getValue().items);
                    body.put("collection", entry.getKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String collection = entry.getKey();
                final String url = Endpoints.loggingUrl + "api/logging/sensors";
                ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Method.POST, url, body, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject arg0) {
                        Logger.log(context, Logger.Level.INFO,
                                Logger.Category.COMMAND,
                                Logger.Type.CALLBACK,
                                "SyncSensorsCommand", "executeOnline()", "SUCCESS");
                        // Only this collection's start..end range is removed. Any single success
                        // moves the last-sync time, even if other collections fail.
                        DataRecorder.getInstance().deleteInRange(context, collection, entry.getValue().start, entry.getValue().end);
                        SettingsStore.getInstance(context).setLastSensorsSyncTime(System.currentTimeMillis());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(context, Logger.Level.ERROR,
                                Logger.Category.COMMAND,
                                Logger.Type.CALLBACK,
                                "SyncSensorsCommand", "executeOnline()", "FAILED: " + error);
                        // A failure leaves the batch stored, so the next allowed run sends it
                        // again.
                        handleRequestFailure(url, 1);
                    }
                });
                request.setSyncSource(this.syncSource.name());
                request.setSyncRequest(true);
                request.setChunkNumber(chunkNumber);
                request.setDataFormatVersion("1");
                chunkNumber++;
                storage.getRequestQueue().add(request);
            }
        }
    }

    @Override
    public void executeOffline() {
    }

    @Override
    public boolean runsOnline() {
        return true;
    }

    @Override
    public boolean runsOffline() {
        return false;
    }

    @Override
    public boolean requiresAuthentication() {
        // Neither persisted nor retried; a lost run is picked up by the next sync trigger.
        return false;
    }

    @Override
    protected void fillJson(JSONObject writeTo) throws JSONException {
    }


}
