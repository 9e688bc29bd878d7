package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches event definitions with a GET; success is handled by EventDefinitionsResponseListener.
 */
public class LoadEventDefinitionsCommand extends Command {

    /**
     * Creates a new Command instance from the given intent bundle.
     *
     * @param svc        Service instance
     * @param intentExtra intent extras to associate with this Command
     */
    public LoadEventDefinitionsCommand(Service svc, Intent intentExtra) {
        super(svc, intentExtra);

    }

    /**
     * Creates a new Command instance from the given JSONObject
     *
     * @param svc        Service instance
     * @param jsonObject JSONObject with saved parameters for this instance
     */
    public LoadEventDefinitionsCommand(Service svc, JSONObject jsonObject) {
        super(svc, jsonObject);
    }

    @Override
    public void execute2() {
        // When offline the command is queued instead of dropped.
        if (!NetworkUtils.isNetworkConnected(service)) {
            PendingCommandTable.getInstance().enqueue(this);
            return;
        }
        final String url = MapUrls.BASE_URL + "api/event_definitions/";
        LorvivelJsonRequest request = new LorvivelJsonRequest(settings,
                com.android.volley.Request.Method.GET,
                url,
                null,
                new EventDefinitionsResponseListener(this,url),
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, false);
                        // failed to send - queue the command
                        PendingCommandTable.getInstance().enqueue(LoadEventDefinitionsCommand.this);
                        // The done broadcast is sent on failure too, with the package name, so
                        // receivers waiting for it get an answer either way.
                        final Intent responseIntent = new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
                        responseIntent.putExtra("com.lorvivel.android.EXTRA_PACKAGE", service.getPackageName());
                        service.sendBroadcast(responseIntent);
                    }
                }
        );
        requestQueue.getRequestQueue().add(request);
    }


    /**
     * Starts LorvivelService with command code 25 and no other extras.
     */
    public static void requestEventDefinitions(final Context context) {
        final Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 25);
        context.startService(intent);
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
