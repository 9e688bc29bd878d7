package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 44: asks the server whether this app version is still supported and stores the minimum
 * version. A "failure" status carries the minimum in errors[0].minimumVersion; any other status
 * stores the current version. ACTION_USER_DATA_UPDATED follows every answer.
 */
public class VersionCheckCommand extends Command {

    public VersionCheckCommand(Service service, Intent intent) {
        super(service, intent);
    }

    public VersionCheckCommand(Service service, JSONObject json) {
        super(service, json);
    }

    @Override
    public void execute2() {
        final int currentVersionNumber = NetworkUtils.getAppVersionCode(service);
        final String url = ApiConfig.BASE_URL + "api/validate?version=" + currentVersionNumber + "&platform=android";
        LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, true);
                        try {
                            if (response.getString("status").equalsIgnoreCase("failure")) {
                                // -1 (no minimumVersion) leaves the stored value unchanged.
                                int minimumVersionNumber = response.getJSONArray("errors").getJSONObject(0).optInt("minimumVersion", -1);
                                if (minimumVersionNumber != -1) {
                                    settings.setMinimumVersionNumber(minimumVersionNumber);
                                }
                            } else {
                                settings.setMinimumVersionNumber(currentVersionNumber);
                            }
                        } catch (JSONException e) {
                            Logger.getInstance(service).log(Logger.Level.ERROR, Logger.Category.COMMAND, "VersionCheckCommand", "execute2()", e);
                        }
                        service.sendBroadcast(new Intent("com.lorvivel.android.ACTION_USER_DATA_UPDATED"));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, false);
                    }
                });
        request.setShouldCache(false);
        requestQueue.getRequestQueue().add(request);
    }

    @Override
    public void cancel() {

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

    /**
     * The command has no parameters, so there is nothing to persist.
     */
    @Override
    protected void fillJson(JSONObject json) throws JSONException {

    }

    /**
     * Asks LorvivelService to run command 44, this command.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 44);
        context.startService(intent);
    }
}
