package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the external id of the current user to the server.
 */
public final class SetExternalIdCommand extends ServiceCommand {

    /**
     * Stays null when neither the JSON "value" key nor the intent extra is present. executeOnline2
     * then logs and returns.
     */
    private String externalId;

    /**
     * Rebuilds a command from the JSON written by fillJson, so both must use the "value" key.
     */
    public SetExternalIdCommand(final Context context, final JSONObject jsonObject) {
        super(context, jsonObject);
        externalId = jsonObject.optString("value", null);
    }

    public SetExternalIdCommand(final Context context, final Intent intent) {
        super(context, intent);
        if (intent.hasExtra("EXTRA_EXTERNAL_ID")) {
            externalId = intent.getStringExtra("EXTRA_EXTERNAL_ID");
        }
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
        // Checks for an active session here, because requiresAuthentication returns false. No
        // request is sent without a session.
        if (!EventBroadcasts.hasActiveSession(context)) {
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SetExternalIdCommand", "executeOnline()",
                    "User is not logged in. cannot perform command");
            return;
        }

        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(externalId)) {
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SetExternalIdCommand", "executeOnline()",
                    "External ID is empty. cannot perform command");
            return;
        }

        final String url = LorvivelEndpoints.getAuthUrl(getContext()) + "api/v1/users/current/external_ids";
        JSONObject body = new JSONObject();
        try {
            body.put("value", externalId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 1 is Volley's Request.Method.POST.
        VolleyRequestBuilder.Builder2 request = new VolleyRequestBuilder.Builder2(url, 1);
        request.withBody(body)
                .withSyncSource(syncSource);

        JSONObject response = NetworkRequestWrapper.executeBlocking(context.getApplicationContext(), request.build());

        // A null response counts as failure. handleRequestFailure receives the same url and method
        // code that were requested.
        if (response == null) {
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SetExternalIdCommand", "executeOnline()","Failed");
            handleRequestFailure(url, 1);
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
        // The key is omitted when empty, so the JSON constructor's optString("value", null)
        // restores null again.
        if (!TextUtils.isEmpty(externalId)) {
            jsonObject.put("value", externalId);
        }
    }
}
