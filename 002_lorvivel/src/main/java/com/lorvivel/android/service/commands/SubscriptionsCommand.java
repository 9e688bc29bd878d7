package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.SubscriptionTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 40: fills the subscriptions table in two passes, the user's outgoing subscriptions
 * ("out") and then the incoming ones ("in"). The "out" answer replaces the table and the "in"
 * answer is added to it; the "in" pass runs even when the "out" request fails.
 */
public class SubscriptionsCommand extends Command {

    public SubscriptionsCommand(Service service, Intent intent) {
        super(service, intent);
    }

    public SubscriptionsCommand(Service service, JSONObject json) {
        super(service, json);
    }

    @Override
    public void execute2() {
        requestSubscriptions("out", true);
    }

    private void requestSubscriptions(final String direction, final boolean clearExisting) {
        final String url = ApiConfig.BASE_URL + "api/subscriptions?direction=" + direction;
        LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, true);
                        new SaveSubscriptionsTask(response, direction, clearExisting).execute();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, false);
                        requestNextPass(direction);
                    }
                });
        request.setShouldCache(false);
        requestQueue.getRequestQueue().add(request);
    }

    private void requestNextPass(String direction) {
        if (direction.equals("out")) {
            requestSubscriptions("in", false);
        }
    }

    private class SaveSubscriptionsTask extends AsyncTask<Void, Void, Void> {
        private final JSONObject json;
        private final String direction;
        private final boolean clearExisting;

        SaveSubscriptionsTask(JSONObject json, String direction, boolean clearExisting) {
            this.json = json;
            this.direction = direction;
            this.clearExisting = clearExisting;
        }

        /**
         * A malformed item is skipped and the others are still saved.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            SubscriptionTable table = SubscriptionTable.getInstance();
            try {
                table.beginTransaction3(service);
                try {
                    if (clearExisting) {
                        table.clearTable(service);
                    }
                    JSONArray items = json.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            try {
                                table.save(service, Subscription.fromJson(items.getJSONObject(i)));
                            } catch (JSONException e) {
                                Logger.getInstance(service).log(Logger.Level.ERROR, Logger.Category.SUBSCRIPTION, "SubscriptionsCommand", "doInBackground()", e);
                            }
                        }
                    }
                    table.markTransactionSuccessful(service);
                } finally {
                    table.endTransaction3(service);
                }
            } catch (Exception e) {
                Logger.getInstance(service).log(Logger.Level.ERROR, Logger.Category.SUBSCRIPTION, "SubscriptionsCommand", "doInBackground()", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            requestNextPass(direction);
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
