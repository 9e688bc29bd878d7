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
        final boolean shouldRunCommand = isSyncAllowed(SettingsStore.getInstance(appContext).getLastSensorsSyncTime());
        String msgLine2 = String.format("SyncSource: %s shouldRun: %s", this.syncSource.name(), Boolean.valueOf(shouldRunCommand));
        Logger.log(appContext, Logger.Level.DEBUG,
                Logger.Category.COMMAND,
                Logger.Type.SYNC,
                "SyncSensorsCommand", "executeOnline()", msgLine2);
        if (!shouldRunCommand) {
            return;
        }
        Map<String, SyncBatch> sendBulk = DataRecorder.getInstance().getUnsyncedBatches(getAppContext());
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
                ApiRequest2 request = new ApiRequest2(settings, Method.POST, url, body, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject arg0) {
                        Logger.log(appContext, Logger.Level.INFO,
                                Logger.Category.COMMAND,
                                Logger.Type.CALLBACK,
                                "SyncSensorsCommand", "executeOnline()", "SUCCESS");
                        // Only this collection's start..end range is removed. Any single success
                        // moves the last-sync time, even if other collections fail.
                        DataRecorder.getInstance().removeSynced(appContext, collection, entry.getValue().start, entry.getValue().end);
                        SettingsStore.getInstance(appContext).setLastSensorsSyncTime(System.currentTimeMillis());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(appContext, Logger.Level.ERROR,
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
                volleyManager.getRequestQueue().add(request);
            }
        }
    }

    @Override
    public void onExecuted() {
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        // Neither persisted nor retried; a lost run is picked up by the next sync trigger.
        return false;
    }

    @Override
    protected void writeExtras(JSONObject writeTo) throws JSONException {
    }


}
