/*
 * Receives a successful devices GET reply from Volley, logs the request as succeeded under its
 * URL, then hands the JSON to a DevicesParseTask so parsing and storing run off the main thread.
 */
package com.lorvivel.android.service.commands;

import com.android.volley.Response;
import com.lorvivel.core.FileLogger;

import org.json.JSONObject;

class DevicesResponseListener implements Response.Listener<JSONObject> {

    final DevicesSyncCommand command;
    final String url;

    DevicesResponseListener(DevicesSyncCommand command, String url) {
        this.command = command;
        this.url = url;
    }

    public void onDevicesReceived(JSONObject object)
    {
        FileLogger.getInstance(command.service).logRequest(this.url, com.android.volley.Request.Method.GET, true);
        new DevicesParseTask(this, object).execute();
    }

    @Override
    public void onResponse(JSONObject object) {
        onDevicesReceived(object);
    }
}
