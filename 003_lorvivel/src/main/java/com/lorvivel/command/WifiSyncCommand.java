package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.SyncBatch;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one batch of unsynced Wi-Fi devices. Runs are throttled by the time of the last failure
 * stored under lastErrorKey, not by the last success.
 */
public class WifiSyncCommand extends ServiceCommand {

    private final String lastErrorKey = "SyncVisibleDevicesInNetworkCommandLastError";

    public WifiSyncCommand(final Context context, Intent intent) {
        super(context, intent);
        this.syncSource = DeviceUtils.getSyncSource(intent);
    }

    public WifiSyncCommand(final Context context, JSONObject args) {
        super(context, args);
        this.syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
    }
    @Override
    public void executeOnline2() {
        // A value of 0 means no failure is recorded; every success writes 0 back.
        long lastFailTime = SettingsStore.getInstance(context).getPreferences().getLong(lastErrorKey, 0L);
        boolean shouldRunCommand = isDueForRetry(lastFailTime);
        String msgLine2 = String.format("SyncSource: %s shouldRun: %s", this.syncSource.name(), Boolean.valueOf(shouldRunCommand));
        logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.SYNC, "SyncVisibleDevicesInNetworkCommand", "executeOnline()", msgLine2);
        if (!shouldRunCommand) {
            return;
        }
        String endpointUrl = ApiConfig.baseUrl;
        String url = endpointUrl + "api/logging/wifi";


        try {
            final SyncBatch batch = VisibleDevicesTableHandler.getInstance().collectBatch(getContext(), syncSource);
            if (batch == null) {
                return;
            }
            sendData(batch, url);
            JSONObject body = new JSONObject();
            // This endpoint takes the list under "devices", not "items".
            body.put("devices", batch.items);
            ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Method.POST, url, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    logger.log(Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SyncVisibleDevicesInNetworkCommand",
                            "executeOnline()", "SUCCESS");
                    // Success removes the sent range and clears the failure stamp; commit writes
                    // it synchronously.
                    VisibleDevicesTableHandler.getInstance().deleteInRange(context, batch.start, batch.end);
                    SettingsStore.getInstance(context).getEditor().putLong(lastErrorKey, 0L).commit();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SyncVisibleDevicesInNetworkCommand",
                            "executeOnline()", "FAILED: " + error);
                    // Stamping the failure time makes isDueForRetry hold back the next attempt.
                    SettingsStore.getInstance(context).getEditor().putLong(lastErrorKey, System.currentTimeMillis()).commit();
                }
            });
            request.setSyncSource(this.syncSource.name());
            request.setChunkNumber(chunkNumber);
            request.setShouldCache(false);
            request.setSyncRequest(true);
            request.setDataFormatVersion("1");
            storage.getRequestQueue().add(request);
        } catch (Exception e) {
            // Exceptions here write no failure stamp, so the next run is not delayed.
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, "SyncVisibleDevicesInNetworkCommand", "executeOnline()", e);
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
        return true;
    }

    @Override
    protected void fillJson(JSONObject writeTo) throws JSONException {
    }

}
