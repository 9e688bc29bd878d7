/*
 * Asks the server, with one blocking GET, whether the installed app version is accepted, and
 * records a minimum version in the session. executeOnline2 builds the URL and waits on
 * NetworkRequestWrapper.executeBlocking. On a "failure" status it stores the first error's
 * minimumVersion; otherwise it stores the current version. It then broadcasts
 * ACTION_USER_DATA_UPDATED. Only the online path does work, and only the base JSON keys are
 * persisted.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches version status from the server and notifies the SDK.
 */
public final class GetVersionStatusCommand extends ServiceCommand {

    public GetVersionStatusCommand(Context context, Intent intent) {
        super(context, intent);

    }

    public GetVersionStatusCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);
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
        int currentVersionNumber;

        String urlGetStatusData = LorvivelEndpoints.getAuthUrl(getContext());
        // The literal "number" is a placeholder that the next lines replace with the app's version
        // code; with code 42 the query becomes version=42&platform=android.
        urlGetStatusData += "api/validate?version=number&platform=android";
        currentVersionNumber = NetworkUtils.getAppVersionCode(context);
        urlGetStatusData = urlGetStatusData.replace("number", String.valueOf(currentVersionNumber));

        VolleyRequestBuilder.Builder2 builder =
                new VolleyRequestBuilder.Builder2(urlGetStatusData, Request.Method.GET);
        JSONObject result = NetworkRequestWrapper.executeBlocking(getContext().getApplicationContext(), builder.build());

        if (result != null) {
            Logger.logMessage(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "GetVersionStatusCommand",
                    "executeOnline()", "SUCCESS");

            try {
                String status = result.getString("status");
                if (status.equalsIgnoreCase("failure")) {
                    JSONArray errorsArray = result.getJSONArray("errors");
                    JSONObject errorObject = errorsArray.getJSONObject(0);
                    // -1 marks an absent value: when the first error has no minimumVersion, the
                    // session keeps whatever minimum it already had.
                    int minimumVersionNumber = errorObject.optInt("minimumVersion", -1);
                    if (minimumVersionNumber != -1) {
                        session.setMinimumVersionNumber(minimumVersionNumber);
                    }
                } else {
                    // Any status other than "failure" (compared without case) counts as accepted,
                    // so the current version becomes the stored minimum.
                    session.setMinimumVersionNumber(currentVersionNumber);
                }
            } catch (Exception e) {
                Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.COMMAND, "GetVersionStatusCommand", "executeOnline()", e);
                e.printStackTrace();
            }

            // Sent whenever a reply arrived, even if parsing above threw, so listeners refresh; a
            // null result skips the broadcast and only logs.
            Intent updateUserDataIntent =
                    new Intent("com.lorvivel.android.ACTION_USER_DATA_UPDATED");
            context.sendBroadcast(updateUserDataIntent);
        } else {
            Logger.logMessage(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "GetVersionStatusCommand",
                    "executeOnline()", "FAILED");
        }
    }

    @Override
    public final void executeOffline() {
        // do nothing.
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected final void fillJson(JSONObject json) throws JSONException {
        // do nothing.
    }
}
