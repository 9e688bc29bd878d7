package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LabelStore;
import com.lorvivel.core.LorvivelJsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 43: downloads the label definitions, {"items":[Label...]}, replaces the stored labels
 * with them and broadcasts ACTION_LABELS_DEFINITION_UPDATE.
 */
public class LabelsCommand extends Command {

    public LabelsCommand(Service service, Intent intent) {
        super(service, intent);
    }

    public LabelsCommand(Service service, JSONObject json) {
        super(service, json);
    }

    @Override
    public void execute2() {
        final String url = ApiConfig.BASE_URL + "api/labels";
        LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, true);
                        new ParseLabelsTask(response).execute();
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

    private class ParseLabelsTask extends AsyncTask<Void, Void, Void> {
        private final JSONObject json;

        ParseLabelsTask(JSONObject json) {
            this.json = json;
        }

        /**
         * A successful response replaces the stored labels, so one without "items" leaves none.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (!isSuccess(json)) {
                return null;
            }
            LabelStore labelStore = LabelStore.getInstance();
            try {
                labelStore.beginTransaction(service);
                try {
                    labelStore.clearTable(service);
                    JSONArray items = json.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            labelStore.saveLabel(service, Label.fromJson(items.getJSONObject(i)));
                        }
                    }
                    labelStore.setTransactionSuccessful(service);
                } finally {
                    labelStore.endTransaction(service);
                }
                labelStore.clearCache();
            } catch (Exception e) {
                Logger.getInstance(service).log(Logger.Level.ERROR, Logger.Category.COMMAND, "LabelsCommand", "doInBackground()", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            service.sendBroadcast(new Intent("com.lorvivel.android.ACTION_LABELS_DEFINITION_UPDATE"));
        }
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
}
