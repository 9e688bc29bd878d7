package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.device.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online-only. Fetches the catalogue of supported devices and replaces the local devices tables
 * with it.
 */
public final class SyncKnownDevicesCommand extends ServiceCommand {

    public SyncKnownDevicesCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public SyncKnownDevicesCommand(Context context, JSONObject object) {
        super(context, object);
    }

    @Override
    public final boolean runsOnline() {
        return true;
    }

    @Override
    public final boolean runsOffline() {
        return false;
    }

    @Override
    public final void executeOnline2() {
        String url = LorvivelEndpoints.getAuthUrl(context) + "v1/devices";
        VolleyRequestBuilder request = new VolleyRequestBuilder.Builder2(url, Request.Method.GET).withSyncSource(syncSource).build();
        JSONObject response = NetworkRequestWrapper.executeBlocking(context, request);
        if (response == null || !isSuccessResponse(response)) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SyncKnownDevicesCommand", "executeOnline()", "FAILED");
            handleRequestFailure("v1/devices", Request.Method.GET);
            return;
        }
        JSONArray items = response.optJSONArray("items");
        if (items == null) {
            return;
        }
        DeviceTableHandler.getInstance().clearTable(context);
        for (int i = 0; i < items.length(); i++) {
            try {
                DeviceTableHandler.insertDevice2(context, Device.fromJson(items.get(i)));
            } catch (JSONException e) {
                Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.COMMAND, "SyncKnownDevicesCommand", "executeOnline()", e);
            }
        }
    }

    @Override
    public final void executeOffline() {
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    protected final void fillJson(JSONObject object) throws JSONException {
    }
}
