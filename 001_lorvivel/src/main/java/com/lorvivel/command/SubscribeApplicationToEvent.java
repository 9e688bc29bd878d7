package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates or deletes a server-side push subscription for an event on behalf of an application. It
 * is driven entirely by intent extras.
 */
public class SubscribeApplicationToEvent extends ServiceCommand {

    private static final String TAG = SubscribeApplicationToEvent.class.getSimpleName();

    String registrationAction;
    String eventName;
    String applicationId;
    String subscriptionIdentifier;
    private String token;


    /**
     * Any of these extras may be absent and therefore null. sendSubscriptionCommand never sets the
     * subscription identifier extra.
     */
    public SubscribeApplicationToEvent(final Context context, final Intent intent) {
        super(context, intent);
        eventName = intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME");
        registrationAction = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION");
        applicationId = intent.getStringExtra("com.lorvivel.android.EXTRA_APPLICATION_ID");
        subscriptionIdentifier = intent.getStringExtra("com.lorvivel.android.EXTRA_SUBSCRIPTION_IDENTIFIER");
        token = intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
    }

    /**
     * This command cannot be restored from JSON. The constructor always throws, and fillJson
     * writes nothing.
     */
    public SubscribeApplicationToEvent(final Context context, final JSONObject jsonObject) {
        super(context, jsonObject);
        throw new IllegalStateException("calling SubscribeApplicationToEvent with json constructor is unexpected");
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
        // registrationAction must be non-null. The match is case-insensitive, and any other action
        // does nothing.
        if (registrationAction.equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT")) {
            createSubscription();
        } else if (registrationAction.equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")) {
            deleteSubscription();
        }
    }

    private void createSubscription() {
        final String url = LorvivelEndpoints.getAuthUrl(context) + "v1/subscriptions";
        JSONObject body = new JSONObject();

        // When no identifier was supplied, one is derived from the event name and the current
        // time. For example, "myEvent" at 1500 ms gives "myEvent_1500".
        if (subscriptionIdentifier == null) {
            subscriptionIdentifier = eventName + "_" + System.currentTimeMillis();
        }
        try {
            body.put("event_name", eventName);
            body.put("method", "push");
            body.put("identifier", subscriptionIdentifier);
        } catch (JSONException e) {
            // Failure code 1 means the body could not be built. Code 2 means the request failed,
            // and deleteSubscription uses 9 when the identifier lookup fails.
            EventBroadcasts.broadcastRegistrationFailure(applicationId, context,
                    eventName, 1);
            return;
        }
        VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, Request.Method.POST);

        builder.withBody(body)
                .withPath(token)
                .withSyncSource(syncSource);

        // Blocking call; a non-null response is treated as success. The local table is updated
        // before the success broadcast.
        JSONObject response = NetworkRequestWrapper.executeBlocking(context.getApplicationContext(), builder.build());
        if (response != null) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SubscribeApplicationToEvent",
                    "createSubscription()",
                    "SUCCESS");
            EventSubscribersTable.getInstance().replaceSubscriber(getContext(), eventName,
                    applicationId, subscriptionIdentifier, null, null);
            EventBroadcasts.broadcastRegistrationSuccess(
                    applicationId, eventName, context, registrationAction);
        } else {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SubscribeApplicationToEvent",
                    "createSubscription()",
                    "FAILED");
            EventBroadcasts.broadcastRegistrationFailure(applicationId, context,
                    eventName, 2);
        }
    }

    private void deleteSubscription() {
        String url = LorvivelEndpoints.getAuthUrl(context) + "v1/subscriptions";
        if (subscriptionIdentifier == null) {
            // Without an explicit identifier, exactly one stored subscription must exist for this
            // event and app. Zero or several matches cause failure code 9.
            if (EventSubscribersTable.getInstance().getSubscriptionIds(
                    getContext(), eventName, applicationId).size() != 1) {
                new StringBuilder("Failed to query subscription identifier by event name: ").append(eventName)
                        .append(" and appId: ").append(applicationId);
                EventBroadcasts.broadcastRegistrationFailure(applicationId, context,
                        eventName, 9);

                return;
            }
            subscriptionIdentifier = EventSubscribersTable.getInstance().getSubscriptionIds(getContext(), eventName, applicationId).get(0);
        }

        url += "/" + subscriptionIdentifier;

        // Unlike createSubscription, the delete is enqueued. Its outcome is handled in the
        // listeners after executeOnline2 has returned.
        VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, Request.Method.DELETE);
        builder.withPath(token)
                .withSyncSource(syncSource)
                .withSuccessListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                                "SubscribeApplicationToEvent",
                                "deleteSubscription()",
                                "SUCCESS");
                        // The local subscriber row is removed only when the server reports
                        // success.
                        EventSubscribersTable.getInstance().removeSubscriber(getContext(), subscriptionIdentifier);
                        EventBroadcasts.broadcastRegistrationSuccess(
                                applicationId, eventName, context, registrationAction);
                    }

                }).withErrorListener(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                        "SubscribeApplicationToEvent",
                        "deleteSubscription()",
                        "FAILED: " + volleyError);
                EventBroadcasts.broadcastRegistrationFailure(applicationId, context,
                        eventName, 2);
            }
        });
        NetworkRequestWrapper.enqueue(context.getApplicationContext(), builder.build());
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }


    @Override
    public final void executeOffline() {
    }

    @Override
    protected final void fillJson(final JSONObject jsonObject) throws JSONException {
    }

    /**
     * Builds an intent with command id 50, which CommandFactory routes to this class. No
     * identifier extra is added, so registration generates one.
     */
    public static void sendSubscriptionCommand(final Context context, final String eventName, final String registrationAction,
                                               final String applicationId, final String token) {
        Intent intent = new Intent(context, CommandService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 50);
        intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", registrationAction);
        intent.putExtra("com.lorvivel.android.EXTRA_APPLICATION_ID", applicationId);
        intent.putExtra("com.lorvivel.android.EXTRA_TOKEN", token);


        CommandService.startWork(context.getApplicationContext(), intent);
    }
}
