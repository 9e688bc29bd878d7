package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.EventDefinition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online-only. Fetches the event catalogue, replaces the stored definitions with its published
 * entries (state 2) and broadcasts ACTION_EVENT_DEFINITION_DONE (after a failure too).
 */
public final class SyncEventDefinitionsCommand extends ServiceCommand {

    public SyncEventDefinitionsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public SyncEventDefinitionsCommand(Context context, JSONObject object) {
        super(context, object);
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
        String url = LorvivelEndpoints.getAuthUrl(context) + "api/event_definitions/";
        VolleyRequestBuilder request = new VolleyRequestBuilder.Builder2(url, Request.Method.GET).withSyncSource(syncSource).build();
        JSONObject response = NetworkRequestWrapper.executeBlocking(context, request);
        if (response == null || !isSuccessResponse(response)) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SyncEventDefinitionsCommand", "executeOnline()", "FAILED");
            handleRequestFailure("api/event_definitions/", Request.Method.GET);
            // the login screens wait for the done broadcast on failure too (as 002 sends it)
            context.sendBroadcast(new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE").putExtra("com.lorvivel.android.EXTRA_PACKAGE", context.getPackageName()));
            return;
        }
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            EventDefinitionTableHandler.getInstance().clearTable(context);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || item.optInt("state") != 2) {
                    continue;
                }
                try {
                    EventDefinitionTableHandler.insertDefinition(EventDefinition.fromJson(item), context);
                } catch (Exception e) {
                    Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.COMMAND, "SyncEventDefinitionsCommand", "executeOnline()", e);
                }
            }
        }
        context.sendBroadcast(new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE").putExtra("com.lorvivel.android.EXTRA_PACKAGE", context.getPackageName()));
    }

    @Override
    public final void executeOffline() {
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    protected final void fillJson(JSONObject object) throws JSONException {
    }
}
