package com.lorvivel.android.service.commands;

import android.content.Intent;
import android.os.AsyncTask;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.core.AuthorizedAppStore;
import com.lorvivel.core.EventSubscriberDb;
import com.lorvivel.core.PendingCommandTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that stores authorized apps and their event subscriptions from a response
 * payload, then queues the owner's command again and broadcasts the update.
 */
class AuthorizedAppsUpdateTask extends AsyncTask<Void, Void, Void> {

    final AuthorizedAppsResponseListener owner;
    final JSONObject payload;

    AuthorizedAppsUpdateTask(AuthorizedAppsResponseListener owner, JSONObject payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            AuthorizedAppStore dataStore = AuthorizedAppStore.getInstance();
            JSONArray getAuthorizedAppsResult = payload.optJSONArray("items");
            // A missing or empty "items" array returns before any transaction begins;
            // onPostExecute still runs afterwards.
            if (getAuthorizedAppsResult == null || getAuthorizedAppsResult.length() == 0) {
                return null;
            }
            dataStore.beginTransaction(owner.command.getService());
            try {

            for (int i = 0; i < getAuthorizedAppsResult.length(); i++) {
                try {
                    JSONObject obj = getAuthorizedAppsResult.getJSONObject(i);
                    // insert only valid apps
                    AuthorizedAppData app = new AuthorizedAppData(obj);
                    // An app is saved only when it is valid and no app with the same id is stored
                    // yet, so repeated ids are skipped.
                    if (app.isLaunchable() && dataStore.getByAppId(owner.command.getService(), app.mAppId) == null) {
                        dataStore.save(owner.command.getService(), app);
                    }

                    //subscribe to app's events
                    JSONArray eventsSubscribers = obj.optJSONArray("subscriptions");
                    // Subscriptions are stored whether or not the app itself was saved above.
                    if (eventsSubscribers != null) {
                        for (int j = 0; j < eventsSubscribers.length(); j++) {
                            AppSubscription appSubscription = new AppSubscription(app.mAppId, eventsSubscribers.optJSONObject(j));
                            EventSubscriberDb.getInstance().saveSubscriber(
                                    owner.command.getService(),
                                    appSubscription.eventName, app.mAppId, appSubscription.identifier, appSubscription.usageDescription, appSubscription.lorvivelId);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed item is skipped and the loop goes on with the next one.
                    e.printStackTrace();
                }
            }

            dataStore.markTransactionSuccessful(owner.command.getService());
            } finally {
                dataStore.endTransaction(owner.command.getService());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs after doInBackground even when it returned early or caught an exception, so the
        // command is always queued and the broadcast always sent.
        PendingCommandTable.getInstance().enqueue(owner.command);

        Intent countIntent = new Intent("com.lorvivel.android.ACTION_AUTRIZED_APP_UPDATE");
        owner.command.service.sendBroadcast(countIntent);
    }
}
