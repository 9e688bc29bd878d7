/*
 * Registers or removes a push subscription for one application and event on the server, then
 * mirrors the result in the local event subscribers table. The outcome is reported through
 * AppStateHelper. Requests arrive as Intents, usually built by startSubscription, and
 * executeOnline2 picks creation or deletion from the registration action string. Creation invents
 * an identifier when none was supplied, while deletion looks up the one stored at creation, so an
 * earlier successful registration must have written the local row. Local rows change only inside
 * the success callbacks, after the server has answered.
 */
package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.EventSubscribersTableHandler;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.AppStateHelper;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ApiRequest2;
import com.lorvivel.command.ServiceCommand;
import com.lorvivel.command.SettingsStore;
import com.lorvivel.core.ApiConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeApplicationToEventCommand extends ServiceCommand {

    private static final String TAG = SubscribeApplicationToEventCommand.class.getSimpleName();

    /**
     * Event the subscription is for; it is also the prefix of generated identifiers.
     */
    private String eventName;
    private String registrationAction;
    private String applicationId;
    /**
     * May arrive null. createSubscription or deleteSubscription then fills it in, and their
     * success callbacks read the filled value.
     */
    private String subscriptionIdentifier;
    /**
     * Passed to ApiRequest2 with each request, in the position where other commands pass
     * retryCount.
     */
    private String token;

    public SubscribeApplicationToEventCommand(Context context, Intent intent) {
        super(context, intent);

        this.eventName = intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME");
        this.registrationAction = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION");
        this.applicationId = intent.getStringExtra("com.lorvivel.android.EXTRA_APPLICATION_ID");
        this.subscriptionIdentifier = intent.getStringExtra("com.lorvivel.android.EXTRA_SUBSCRIPTION_IDENTIFIER");
        this.token = intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
    }

    public SubscribeApplicationToEventCommand(Context context, JSONObject parameters) {
        // The base constructor runs first, then construction always fails, so this command can't
        // be rebuilt from saved JSON.
        super(context, parameters);
        throw new IllegalStateException("calling SubscribeApplicationToEvent with json constructor is unexpected");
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
        // Matching ignores case. Any other action string does nothing and sends neither a success
        // nor a failure report.
        if (registrationAction.equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT")) {
            createSubscription();
        } else if (registrationAction.equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")) {
            deleteSubscription();
        }
    }

    /**
     * Posts event_name, method "push" and identifier to v1/subscriptions. A body that can't be
     * built reports failure code 1, and a failed request reports code 2.
     */
    private void createSubscription() {
        String url = ApiConfig.API_BASE_ADDRESS + "v1/subscriptions";
        JSONObject parameters = new JSONObject();

        if (subscriptionIdentifier == null) {
            // For example, event "steps" created at millisecond 1234 gets the identifier
            // "steps_1234".
            subscriptionIdentifier = eventName + "_" + System.currentTimeMillis();
        }

        try {
            parameters.put("event_name", eventName);
            parameters.put("method", "push");
            parameters.put("identifier", subscriptionIdentifier);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to generate event subscription JSON");
            AppStateHelper.sendRegistrationFailure(applicationId, context, eventName, 1);
            return;
        }

        ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Request.Method.POST, url,
                parameters, token,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SubscribeApplicationToEvent", "createSubscription()", "SUCCESS");
                        // Links event, application and identifier. The last two arguments are null
                        // here, while SyncAuthorizedAppsCommand fills them with a usage
                        // description and an id taken from the server.
                        EventSubscribersTableHandler.getInstance().insert(getContext(), eventName, applicationId, subscriptionIdentifier, null, null);
                        AppStateHelper.sendRegistrationSuccess(applicationId, eventName, context, registrationAction);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SubscribeApplicationToEvent", "createSubscription()", "FAILED: " + error);
                        AppStateHelper.sendRegistrationFailure(applicationId, context, eventName, 2);
                    }
                });

        request.setSyncSource(syncSource.name());
        // The request runs on the storage's queue, and the method returns before either callback
        // fires.
        storage.getRequestQueue().add(request);
    }

    /**
     * Sends DELETE to v1/subscriptions/<identifier>, for example v1/subscriptions/steps_1234.
     */
    private void deleteSubscription() {
        String url = ApiConfig.API_BASE_ADDRESS + "v1/subscriptions";

        if (subscriptionIdentifier == null) {
            // Look up the identifier stored when the subscription was created
            ArrayList<String> subscriptions =
                    EventSubscribersTableHandler.getInstance().getSubscriptionIds(getContext(), eventName, applicationId);

            // Exactly one stored identifier is required. None, several or a null result all report
            // failure code 9 without contacting the server.
            if (subscriptions == null || subscriptions.size() != 1) {
                Log.e(TAG, "Failed to query subscription identifier by event name: " + eventName + " and appId: " + applicationId);
                AppStateHelper.sendRegistrationFailure(applicationId, context, eventName, 9);
                return;
            }
            subscriptionIdentifier = subscriptions.get(0);
        }

        url += "/" + subscriptionIdentifier;

        ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Request.Method.DELETE, url,
                null, token,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SubscribeApplicationToEvent", "deleteSubscription()", "SUCCESS");
                        // Only the identifier is passed to the table handler; event and
                        // application are not used to select the row.
                        EventSubscribersTableHandler.getInstance().deleteForSubscription(getContext(), subscriptionIdentifier);
                        AppStateHelper.sendRegistrationSuccess(applicationId, eventName, context, registrationAction);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SubscribeApplicationToEvent", "deleteSubscription()", "FAILED: " + error);
                        AppStateHelper.sendRegistrationFailure(applicationId, context, eventName, 2);
                    }
                });

        request.setSyncSource(syncSource.name());
        storage.getRequestQueue().add(request);
    }

    @Override
    public void executeOffline() {

    }

    public boolean isPersistent() {
        return true;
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

    /**
     * Queues a type-50 command on LorvivelService. No subscription identifier is passed, so
     * registering generates one and unregistering looks up the stored one.
     */
    public static void startSubscription(Context appContext, String eventName, String registrationAction, String appId, String appJwt) {
        Intent intent = new Intent(appContext, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 50);
        intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", registrationAction);
        intent.putExtra("com.lorvivel.android.EXTRA_APPLICATION_ID", appId);
        intent.putExtra("com.lorvivel.android.EXTRA_TOKEN", appJwt);
        appContext.startService(intent);
    }
}
