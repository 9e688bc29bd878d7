/*
 * Fetches the user's authorized applications from the server, merges them into the local
 * authorized apps and event subscribers tables, and then broadcasts an update action. The GET
 * response is parsed in an AsyncTask's doInBackground, so the table writes run on a background
 * thread. The broadcast is sent from onPostExecute once parsing ends. The command runs only
 * online, is not retried and is not persistent, and a failed request goes to handleRequestFailure.
 */
package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.AuthorizedAppsTableHandler;
import com.lorvivel.android.database.EventSubscribersTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ApiRequest2;
import com.lorvivel.command.Endpoints;
import com.lorvivel.command.ServiceCommand;
import com.lorvivel.command.SettingsStore;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.AppSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAuthorizedAppsCommand extends ServiceCommand {

    public SyncAuthorizedAppsCommand(Context context, JSONObject parameters) {
        super(context, parameters);
    }

    public SyncAuthorizedAppsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public boolean runsOnline() {
        return true;
    }

    public boolean isRetryable() {
        return false;
    }

    @Override
    public void executeOnline2() {

        // Built on Endpoints.baseUrl, unlike SubscribeApplicationToEventCommand, which builds on
        // ApiConfig.API_BASE_ADDRESS.
        final String url = Endpoints.baseUrl +  "api/users/authorized_applications";


        // Sends no body; the base class's retryCount is handed to ApiRequest2.
        ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Request.Method.GET, url,
                null,
                retryCount,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Logger.log(context
                                , Logger.Level.INFO
                                , Logger.Category.COMMAND
                                , Logger.Type.CALLBACK
                                , "SyncAutorizedAppsCommand"
                                , "executeOnline()"
                                , "SUCCESS");

                        new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected Void doInBackground(Void... params) {

                                try {
                                    AuthorizedAppsTableHandler table_handler = AuthorizedAppsTableHandler.getInstance();
                                    JSONArray items = response.optJSONArray("items");

                                    // A missing or empty items array ends parsing early.
                                    // onPostExecute still runs, so the broadcast goes out even
                                    // when nothing changed.
                                    if (items == null || items.length() == 0) return null;

                                    for(int i = 0; i < items.length(); i++){

                                        try{
                                            JSONObject item = items.getJSONObject(i);
                                            AuthorizedAppData data = new AuthorizedAppData(item);

                                            // Only launchable apps are stored, and only when no
                                            // row with the same app id exists. An existing row is
                                            // left as it is and is not updated with the new data.
                                            if(data.isLaunchable()){

                                                AuthorizedAppData old_data = table_handler.getByAppId(getContext()
                                                        , data.mAppId);

                                                if(old_data == null){

                                                    table_handler.save(getContext(), data);
                                                }
                                            }

                                            // Subscriptions are stored for every item, launchable
                                            // or not, keyed by that item's app id.
                                            JSONArray subscriptions = item.optJSONArray("subscriptions");
                                            if(subscriptions==null) continue;

                                            for(int s = 0; s < subscriptions.length(); s++){

                                                // optJSONObject returns null for an entry that isn't
                                                // an object, and that null is passed to
                                                // AppSubscription as it is.
                                                AppSubscription subscription = new AppSubscription(data.mAppId, subscriptions.optJSONObject(s));

                                                EventSubscribersTableHandler.getInstance().insert(getContext()
                                                        , subscription.eventName
                                                        , data.mAppId
                                                        , subscription.identifier
                                                        , subscription.usageDescription
                                                        , subscription.lorvivelId);
                                            }

                                        } catch (JSONException e) {
                                            // A JSONException in one item skips only the rest of
                                            // that item; the loop continues with the next index.
                                            e.printStackTrace();
                                        }

                                    }
                                } catch (Exception e) {
                                    // Any other exception ends the whole pass, and rows written
                                    // for earlier items stay in place.
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {

                                // The broadcast carries no extras, so receivers must read the
                                // tables to see what changed.
                                Intent intent = new Intent("com.lorvivel.android.ACTION_AUTRIZED_APP_UPDATE");
                                context.sendBroadcast(intent);
                            }
                        }.execute();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is passed to handleRequestFailure with the URL and method
                        // before logging, and no table is touched.
                        handleRequestFailure(url, Request.Method.GET);
                        Logger.log(context
                                , Logger.Level.ERROR
                                , Logger.Category.COMMAND
                                , Logger.Type.CALLBACK
                                , "SyncAutorizedAppsCommand"
                                , "executeOnline()"
                                , "FAILED: " + error );
                    }
                });

        request.setSyncSource(syncSource.name());
        storage.getRequestQueue().add(request);

    }

    @Override
    public void executeOffline() {

    }

    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean runsOffline() {
        return false;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {

    }
}
