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
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.AppSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's authorized applications, stores new launchable apps and every listed
 * subscription locally, then broadcasts an update.
 */
public class SyncAuthorizedAppsCommand extends ServiceCommand {

    public SyncAuthorizedAppsCommand(Context context, JSONObject parameters) {
        super(context, parameters);
    }

    public SyncAuthorizedAppsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public void executeOnline2() {

        final String url = EndpointConfig.ANDES_API_BASE_ADDRESS +  "api/users/authorized_applications";


        ApiRequest request = new ApiRequest(settings, Request.Method.GET, url,
                null,
                retryCount,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Logger.log(appContext
                                , Logger.Level.INFO
                                , Logger.Category.COMMAND
                                , Logger.Type.CALLBACK
                                , "SyncAutorizedAppsCommand"
                                , "executeOnline()"
                                , "SUCCESS");

                        // Volley delivers responses on the main thread by default, so parsing and
                        // database writes are moved to an AsyncTask background thread.
                        new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected Void doInBackground(Void... params) {

                                try {
                                    AuthorizedAppsTableHandler table_handler = AuthorizedAppsTableHandler.getInstance();
                                    JSONArray items = response.optJSONArray("items");

                                    // A missing or empty "items" stores nothing. onPostExecute
                                    // still runs, so the update broadcast is still sent.
                                    if (items == null || items.length() == 0) return null;

                                    for(int i = 0; i < items.length(); i++){

                                        // A JSONException skips only this item. Any other
                                        // exception reaches the outer catch and drops all
                                        // remaining items.
                                        try{
                                            JSONObject item = items.getJSONObject(i);
                                            AuthorizedAppData data = new AuthorizedAppData(item);

                                            // Only launchable apps are saved, and only when no row
                                            // exists yet for that app id. An existing row is kept
                                            // as it is, not updated.
                                            if(data.isLaunchable()){

                                                AuthorizedAppData old_data = table_handler.getByAppId(getAppContext()
                                                        , data.mAppId);

                                                if(old_data == null){

                                                    table_handler.save(getAppContext(), data);
                                                }
                                            }

                                            // Subscriptions are inserted for every item, whether
                                            // the app is launchable or not.
                                            JSONArray subscriptions = item.optJSONArray("subscriptions");
                                            if(subscriptions==null) continue;

                                            for(int s = 0; s < subscriptions.length(); s++){

                                                AppSubscription subscription = new AppSubscription(data.mAppId, subscriptions.optJSONObject(s));

                                                EventSubscribersTableHandler.getInstance().insert(getAppContext()
                                                        , subscription.eventName
                                                        , data.mAppId
                                                        , subscription.identifier
                                                        , subscription.usageDescription
                                                        , subscription.lorvivelId);
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {

                                // Sent once the background work ends, however many rows were
                                // written, including none.
                                Intent intent = new Intent("com.lorvivel.android.ACTION_AUTRIZED_APP_UPDATE");
                                appContext.sendBroadcast(intent);
                            }
                        }.execute();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure nothing local changes and no broadcast is sent. The URL and
                        // method go to handleRequestFailure.
                        handleRequestFailure(url, Request.Method.GET);
                        Logger.log(appContext
                                , Logger.Level.ERROR
                                , Logger.Category.COMMAND
                                , Logger.Type.CALLBACK
                                , "SyncAutorizedAppsCommand"
                                , "executeOnline()"
                                , "FAILED: " + error );
                    }
                });

        request.setSyncSource(syncSource.name());
        volleyManager.getRequestQueue().add(request);

    }

    @Override
    public void onExecuted() {

    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {

    }
}
