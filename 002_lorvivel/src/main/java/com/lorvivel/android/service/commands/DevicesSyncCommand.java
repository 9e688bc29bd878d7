/*
 * Queueable remote command that downloads the device list with a gzip-enabled GET and leaves
 * parsing and storage to DevicesResponseListener. When there is no network, or the request fails,
 * the command is put in the pending-command table rather than retried here. startCommand only
 * sends an intent with command code 24 to LorvivelService.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicesSyncCommand extends Command {

    public DevicesSyncCommand(Service service, Intent intent) {
        super(service, intent);
    }

    public DevicesSyncCommand(Service service, JSONObject byteArray) {
        super(service, byteArray);

    }


    @Override
    public void cancel() {

    }

    @Override
    public void execute2() {

        // With no connection no request is built; the command is stored so it can be sent later,
        // which fits isQueueable returning true.
        if (!NetworkUtils.isNetworkConnected(service)) {
            PendingCommandTable.getInstance().enqueue(this);
            return;
        }

        final String url = MapUrls.BASE_URL + "api/devices" + ".json";

        LorvivelJsonRequest devicesRequest = new LorvivelJsonRequest(
                   settings,
                   Request.Method.GET,
                   url,
                   null,
                   new DevicesResponseListener(this, url),
                   new Response.ErrorListener() {

                       @Override
                       public void onErrorResponse(VolleyError volleyError) {
                           FileLogger.getInstance(service).logRequest(url, Request.Method.GET, false);
                           // On failure the same command object is enqueued for a later attempt;
                           // nothing is retried within this run.
                           PendingCommandTable.getInstance().enqueue(DevicesSyncCommand.this);

                       }
                   }
                  );

        devicesRequest.setGzipEnabled(true);
        requestQueue.getRequestQueue().add(devicesRequest);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {

    }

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

    /**
     * Asks LorvivelService to run command code 24.
     */
    public static void startCommand(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 24);
        context.startService(intent);
    }


}
