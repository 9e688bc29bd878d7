/*
 * Registers this device for push messages with the server by sending a registration id in a PUT
 * request. startPushRegistration packs the requesting app's package name and the id into a service
 * intent, and either constructor restores both values. executeOnline2 sends them only when a user
 * is logged in and the package name matches this application's own. A successful response saves
 * the id locally through PushUtils, while a failure passes the command to handleRequestFailure,
 * which stores it as pending.
 */
package com.lorvivel.command;

import static com.lorvivel.android.utils.Logger.Category.COMMAND;
import static com.lorvivel.android.utils.Logger.Level.DEBUG;
import static com.lorvivel.android.utils.Logger.Level.ERROR;
import static com.lorvivel.android.utils.Logger.Level.INFO;
import static com.lorvivel.android.utils.Logger.Type.CALLBACK;
import static com.lorvivel.android.utils.Logger.Type.DEFAULT;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.AppStateHelper;
import com.lorvivel.android.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPushRegistrationIdCommand extends ServiceCommand {

    /**
     * Sent percent-encoded in the query and saved by PushUtils on success. A null or empty value
     * is only reported in the log, and the request is still sent.
     */
    private String registrationId;
    /**
     * Package name of the app that asked for registration. It is compared with this application's
     * package before anything is sent.
     */
    private String authorizedApp;

    public SendPushRegistrationIdCommand(Context context, Intent intent) {
        super(context, intent);

        registrationId = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID");
        authorizedApp = intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP");
    }

    public SendPushRegistrationIdCommand(Context context, JSONObject command) {
        super(context, command);
        registrationId = command.optString("registrationId");
        authorizedApp = command.optString("registeredApplicationPackage");
    }

    @Override
    public void executeOnline2() {
        if (!AppStateHelper.isLoggedIn(appContext)) {
            Log.i(getClass().getSimpleName(), "User is not logged in , can't register device to fcm.");
            return;
        }
        // A null authorizedApp makes equals return false, so the command returns without sending.
        if (!appContext.getPackageName().equals(authorizedApp)) {
            Log.i(getClass().getSimpleName(), "Trying to register device with fcm, with an app(" + authorizedApp + ") that didn't requested it, will not run on this application's context(" + appContext.getPackageName() + ")");
            return;
        }

        // The device's ANDROID_ID becomes the device_identifier query value.
        String unifiedId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Query values are percent-encoded; for example, "My App" becomes "My%20App".
        String nameEncoded = Uri.encode(LorvivelManager.getInstance().getAppName(appContext));
        // All values travel in the query string and the PUT body is null. Uri.encode turns a
        // registration id such as a:b into a%3Ab.
        final String url = ServerUrls.apiUrl + "api/users/register_device?device_type=android&device_identifier=" + unifiedId + "&registration_code=" + Uri.encode(registrationId)
                + "&application=" + nameEncoded;
        // Used only in the log line below. A missing id does not stop the request.
        boolean registrationCodeExist = !TextUtils.isEmpty(registrationId);

        logger.log(DEBUG, COMMAND, DEFAULT, "SendPushRegistrationIdCommand", "executeOnline()", "syncSource: " + syncSource.name() + " is registrationId valid ? " + registrationCodeExist);

        ApiRequest2 pushRegisterRequest = new ApiRequest2(settings, Request.Method.PUT, url, null, retryCount, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                logger.log(INFO, COMMAND, CALLBACK, "SendPushRegistrationIdCommand", "executeOnline()", "SUCCESS");
                // The id is saved only after the server accepts it, so nothing is saved when the
                // request fails.
                PushUtils.saveRegistrationId(appContext, registrationId);
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                handleRequestFailure(url, Request.Method.PUT);
                logger.log(ERROR, COMMAND, CALLBACK, "SendPushRegistrationIdCommand", "executeOnline()", "FAILED: " + error);
            }
        });
        pushRegisterRequest.setSyncSource(syncSource.name());
        // Caching is off, so the request is always sent to the server.
        pushRegisterRequest.setShouldCache(false);
        volleyManager.getRequestQueue().add(pushRegisterRequest);
    }

    /**
     * The value 27 under EXTRA_COMMAND becomes the base command id. application is the package
     * name that executeOnline2 compares with its own.
     */
    public static void startPushRegistration(Context context, String application, String registrationId) {
        Intent serviceIntent = new Intent(context, LorvivelService.class);
        serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 27);
        serviceIntent.putExtra("com.lorvivel.android.AUTHORIZED_APP", application);
        serviceIntent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", registrationId);
        context.startService(serviceIntent);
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
    public void onExecuted() {

    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * The keys must match the JSON constructor. The package is stored under
     * registeredApplicationPackage.
     */
    @Override
    protected void writeExtras(JSONObject jsonObject) throws JSONException {
        jsonObject.put("registrationId", registrationId);
        jsonObject.put("registeredApplicationPackage", authorizedApp);
    }
}
