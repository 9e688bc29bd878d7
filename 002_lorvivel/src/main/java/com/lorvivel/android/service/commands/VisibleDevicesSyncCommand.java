/*
 * Uploads the visible-devices time window from VisibleDevicesStore in a gzip-enabled POST and, on
 * success, deletes that window's rows and clears the stored error time. After a failure, the error
 * timestamp makes later runs return early until isStale accepts it. The window is also passed to
 * sendItems before the POST is built.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.NodeRequester;
import com.lorvivel.core.VisibleDevicesStore;

import org.json.JSONException;
import org.json.JSONObject;

public class VisibleDevicesSyncCommand extends Command {

    /**
     * Preference key for the last failure time in milliseconds; it holds 0 after a success.
     */
    private final String lastErrorKey = "SyncVisibleDevicesInNetworkCommandLastError";

    public VisibleDevicesSyncCommand(Service service, Intent intent) {
        super(service, intent);
        // The sync source from the intent is passed to the store's getDevices call.
        syncSource = NetworkUtils.getSyncSource(intent);
    }

    public VisibleDevicesSyncCommand(Service service, JSONObject json) {
        super(service, json);
        // Rebuilt commands use the retry source.
        syncSource = Consts.SyncSource.RetryFromNonSuccessfulSend;
    }

    @Override
    public void cancel() {}

    @Override
    protected void fillJson(JSONObject json) throws JSONException {}

    @Override
    public boolean isQueueable() {
        return true;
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
        long lastErrorTimestamp = settings.getPreferences().getLong(lastErrorKey, 0);
        // There is no force flag here, so a failure that isStale does not yet accept always skips
        // the run.
        if (!isStale(lastErrorTimestamp)) {
            return;
        }
        final String url = MapUrls.BASE_URL + "api/logging/wifi";
        try {
            final TimeWindow window = VisibleDevicesStore.getInstance().getDevices(getService(), syncSource);
            // No window means nothing to send.
            if (window == null) {
                return;
            }

            // sendItems receives the same window and URL before this method builds its own POST.
            sendItems(window, url);

            JSONObject postPayload = new JSONObject();
            // The window's entries go under "devices".
            postPayload.put("devices", window.entries);

            LorvivelJsonRequest postRequest = new LorvivelJsonRequest(settings, Request.Method.POST, url, postPayload,
                    new Response.Listener<JSONObject>() {
                        public void onSyncSuccess(JSONObject jsonObject) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, true);
                            // Only rows in the sent window's time range are deleted.
                            VisibleDevicesStore.getInstance().deleteRange(service, window.startTime, window.endTime);
                            settings.edit().putLong(lastErrorKey, 0).commit();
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
                            // Stores the failure time so the next runs are throttled.
                            settings.edit().putLong(lastErrorKey, System.currentTimeMillis()).commit();
                            String message = "error during connction to server in postVisible devices in network";
                            Log.e(VisibleDevicesSyncCommand.class.getSimpleName(), message, error);
                            analytics.log("Error", message);
                        }

                    });
            postRequest.setShouldCache(false);
            postRequest.setGzipEnabled(true);
            requestQueue.getRequestQueue().add(postRequest);
        } catch (Exception e) {
            String message = "error during json creating in postVisible devices in network";
            Log.e(NodeRequester.class.getSimpleName(), message, e);
            analytics.log("Error", message);
        }
    }
}
