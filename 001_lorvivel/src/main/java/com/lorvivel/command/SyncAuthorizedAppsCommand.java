package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.AppSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's authorized applications, stores newly seen ones, and mirrors their event
 * subscriptions into the local table.
 */
public final class SyncAuthorizedAppsCommand extends ServiceCommand {

    public SyncAuthorizedAppsCommand(final Context context, final JSONObject jsonObject) {
        super(context, jsonObject);
    }

    public SyncAuthorizedAppsCommand(final Context context, final Intent intent) {
        super(context, intent);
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
        final String url = LorvivelEndpoints.getAuthUrl(getContext()) + "api/users/authorized_applications";
        // 0 is Volley's Request.Method.GET.
        VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, 0);
        builder.withSyncSource(syncSource);
        JSONObject response = NetworkRequestWrapper.executeBlocking(context.getApplicationContext(), builder.build());

        if (response != null) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SyncAutorizedAppsCommand",
                    "executeOnline()",
                    "SUCCESS");
            AuthorizedAppsTableHandler.getInstance();
            final JSONArray items = response.optJSONArray("items");
            // A missing or empty "items" array skips the loop, but the update broadcast is still
            // sent.
            if (items != null && items.length() != 0) {
                for (int i = 0; i < items.length(); i++) {
                    // Each item has its own try, so one malformed item is logged and skipped while
                    // the rest are processed.
                    try {
                        JSONObject appJson = items.getJSONObject(i);
                        AuthorizedAppData app = new AuthorizedAppData(appJson);
                        // An app is saved only when it has both a package name and a receiver name
                        // and is not already stored. Existing rows are never updated here.
                        if (app.mPackageName != null && app.mBroadcastReceiverName != null) {
                            AuthorizedAppData db_app = AuthorizedAppsTableHandler.queryByAppId(context, app.mAppId);
                            if (db_app == null) {
                                AuthorizedAppsTableHandler.save(context, app);
                            }
                        }
                        // Subscriptions are mirrored even for apps that were not saved above.
                        JSONArray subscriptions = appJson.optJSONArray("subscriptions");
                        if (subscriptions != null) {
                            for (int j = 0; j < subscriptions.length(); j++) {
                                AppSubscription appSubscription = new AppSubscription(
                                        app.mAppId, subscriptions.optJSONObject(j));
                                EventSubscribersTable.getInstance().replaceSubscriber(context,
                                        appSubscription.eventName, app.mAppId, appSubscription.identifier,
                                        appSubscription.usageDescription, appSubscription.lorvivelId);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.COMMAND,
                                "SyncAutorizedAppsCommand", "executeOnline", e);
                    }
                }
            }
            // Sent after every non-null response, whether or not anything was stored.
            Intent intent = new Intent("com.lorvivel.android.ACTION_AUTRIZED_APP_UPDATE");
            context.sendBroadcast(intent);

        } else {
            // On failure, the url and method code 0 are handed to handleRequestFailure.
            handleRequestFailure(url, 0);
            Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SyncAutorizedAppsCommand",
                    "executeOnline()",
                    "FAILED");
        }
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    public final void executeOffline() {
    }

    @Override
    protected final void fillJson(final JSONObject jsonObject) throws JSONException {
    }

}
