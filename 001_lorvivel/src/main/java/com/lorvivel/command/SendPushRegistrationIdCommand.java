/*
 * Registers this device's push registration id with the server through one blocking PUT to
 * api/users/register_device. executeOnline2 first requires an active session and a requesting
 * package equal to this app's package. It then builds a body from the Android ID, the registration
 * id and the space-encoded app name. A non-null reply records the id as last synced through
 * GcmRegistrar; a null reply goes through handleRequestFailure, which raises retryCount and stores
 * the command as pending. fillJson and the JSON constructor carry the id and package across
 * persistence.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the push registration id with the server.
 */
public final class SendPushRegistrationIdCommand extends ServiceCommand {

    private String registrationId;
    /**
     * The package that asked for the registration; it is compared with context.getPackageName()
     * before anything is sent.
     */
    private String authorizedPackage;

    public SendPushRegistrationIdCommand(Context context, Intent intent) {
        super(context, intent);

        registrationId = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID");
        authorizedPackage = intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP");
    }

    public SendPushRegistrationIdCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);

        registrationId = restoredCommandJson.optString("registrationId");
        authorizedPackage = restoredCommandJson.optString("registeredApplicationPackage");
    }

    @Override
    public final void executeOnline2() {
        if (!EventBroadcasts.hasActiveSession(context)) {
            getClass().getSimpleName();
            return;
        }

        // A mismatched or null package ends the run with no request and no pending entry.
        if (!context.getPackageName().equals(authorizedPackage)) {
            getClass().getSimpleName();
            new StringBuilder("Trying to register device with fcm, with an app(").append(authorizedPackage).append(") that didn't requested it, will not run on this application's context(").append(context.getPackageName()).append(")");

            return;
        }

        // The Android ID is sent as device_identifier.
        final String uuid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        LorvivelController.getInstance();
        String appName = LorvivelController.getAppName(context);
        // Only spaces are encoded: "My App" becomes "My%20App".
        appName = appName.replace(" ", "%20");

        String url = LorvivelEndpoints.getAuthUrl(getContext());
        url += "api/users/register_device";

        JSONObject data = buildRegistrationBody("android", uuid, registrationId, appName);

        try {
            data.putOpt("device_type", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.DEFAULT, "SendPushRegistrationIdCommand",
                "executeOnline()",
                "syncSource: " + syncSource.name() + " is registrationId valid ? " + !TextUtils.isEmpty(registrationId));

        VolleyRequestBuilder.Builder2 builder =
                new VolleyRequestBuilder.Builder2(url, Request.Method.PUT);
        // retryCount, raised by each earlier handleRequestFailure, goes into withVersion; a
        // freshly built command passes 0.
        builder.withVersion(retryCount)
                .withSyncSource(syncSource)
                .withoutCache()
                .withFlag(true)
                .withBody(data);

        // Blocks the calling thread until a reply or a failure; null signals failure.
        JSONObject result = NetworkRequestWrapper.executeBlocking(context.getApplicationContext(), builder.build());

        if (result != null) {
            logger.log(Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SendPushRegistrationIdCommand",
                    "executeOnline()", "SUCCESS");

            //Only save sync id after the server received it
            GcmRegistrar.setLastSyncedRegistrationId(context, registrationId);
        } else {
            // The command is queued again with the raised retry count, and the failure is then
            // logged.
            handleRequestFailure(url, com.android.volley.Request.Method.PUT);
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SendPushRegistrationIdCommand",
                    "executeOnline()", "FAILED");
        }
    }

    /**
     * Each field is put on its own with putOpt, which skips null values, so a null registration id
     * leaves out registration_code and the other fields are still set.
     */
    private static JSONObject buildRegistrationBody(@NonNull String deviceType,
            @NonNull String deviceId, @NonNull String registrationCode, @NonNull String application) {
        JSONObject body = new JSONObject();
        try {
            body.putOpt("device_type", deviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            body.putOpt("device_identifier", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            body.putOpt("registration_code", registrationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            body.putOpt("application", application);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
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
    public final void executeOffline() {
        // do nothing.
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected final void fillJson(JSONObject json) throws JSONException {
        // These keys match the ones the JSON constructor reads back.
        json.put("registrationId", registrationId);
        json.put("registeredApplicationPackage", authorizedPackage);
    }
}
