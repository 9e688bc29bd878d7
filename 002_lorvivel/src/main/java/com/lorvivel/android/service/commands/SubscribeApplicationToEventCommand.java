/*
 * Adds or removes a push subscription on the server for another application's event. It keeps a
 * local record in EventSubscriberDb and reports the outcome to that application through
 * LorvivelHelper. enqueue starts LorvivelService with id 50, and execute2 picks subscribe or
 * unsubscribe from the registration action. Subscribing makes an identifier when none was given
 * and saves it after the POST succeeds. Unsubscribing looks the identifier up when needed and
 * deletes the record after the DELETE succeeds. Failures carry code 1 when the body cannot be
 * built, 2 when the request fails and 9 when the stored identifier cannot be resolved.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.EventSubscriberDb;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LorvivelHelper;
import com.lorvivel.core.LorvivelJsonRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes or unsubscribes another application to a server event, and reports success or a
 * failure code to that application through LorvivelHelper.
 */
public class SubscribeApplicationToEventCommand extends Command {
	private final static String TAG = SubscribeApplicationToEventCommand.class.getSimpleName();

    private String eventName;
    private String registrationAction;
    private String applicationId;
    private String subscriptionIdentifier;
    private String token;

	public SubscribeApplicationToEventCommand(Service service, Intent extras) {
		super(service, extras);
		eventName = extras.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME");
		registrationAction = extras.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION");
		applicationId = extras.getStringExtra("com.lorvivel.android.EXTRA_APPLICATION_ID");
        subscriptionIdentifier = extras.getStringExtra("com.lorvivel.android.EXTRA_SUBSCRIPTION_IDENTIFIER");
        token = extras.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
	}
	
	/**
	 * fillJson stores none of this class's fields and this constructor throws, so the command can
	 * only come from an Intent.
	 */
	public SubscribeApplicationToEventCommand(Service service, JSONObject jsonCommand) {
		super(service, jsonCommand);
		throw new IllegalStateException("calling SubscribeApplicationToEvent with json constructor is unexpected");
	}


	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void execute2() {
		// Matching ignores case. Any other action does nothing and reports nothing to the
		// application.
		if(registrationAction.equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT")){
			subscribe();
		}else if(registrationAction.equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")){
			unsubscribe();
		}
	}
	private void subscribe() {
		final String url = ApiConfig.BASE_URL + "v1/subscriptions";
		JSONObject postBody = new JSONObject();
        // Without a given identifier, one is built from the event name and the current time; for
        // example, event "steps" at 1234 ms gives "steps_1234". The field keeps it, so the success
        // handler saves the same value that was sent.
        if (subscriptionIdentifier == null) {
            subscriptionIdentifier = eventName + "_" + System.currentTimeMillis();
        }
		try {
			postBody.put("event_name", eventName);
			postBody.put("method", "push");
			postBody.put("identifier", subscriptionIdentifier);
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to generate event subscription JSON");
            LorvivelHelper.sendFailureToPackage(applicationId, service, eventName, 1);
            return;
		}
		// The caller's token is handed to this request along with the stored settings.
		LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Method.POST, url, postBody, token,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject object) {
                        FileLogger.getInstance(service).logRequest(url, Method.POST, true);
                        // The local record is written only after the server accepts, so a failed
                        // POST leaves no row for unsubscribe to find.
                        EventSubscriberDb.getInstance().saveSubscriber(getService(), eventName, applicationId,
                                subscriptionIdentifier, null, null);
                        LorvivelHelper.sendSuccessToPackage(applicationId, eventName, service, registrationAction);
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
                        FileLogger.getInstance(service).logRequest(url, Method.POST, false);
						LorvivelHelper.sendFailureToPackage(applicationId, service, eventName, 2);
						
					}
				});
		
		requestQueue.getRequestQueue().add(request);
	}
	
	private void unsubscribe() {
        String baseUrl = ApiConfig.BASE_URL + "v1/subscriptions/";
		// enqueue never sets the identifier extra, so every unsubscribe started through it
		// resolves the id here from the local records.
		if (subscriptionIdentifier == null) {
            ArrayList<String> subscriptionIds = EventSubscriberDb.getInstance().getSubscriptionIds(getService(),
                    eventName, applicationId);
			// Exactly one stored id is required. A null list, no ids, or several subscriptions of
			// the same app to the same event all fail with code 9 and send no request.
			if (subscriptionIds == null || subscriptionIds.size() != 1){
                Log.e(TAG, "Failed to query subscription identifier by event name: " + eventName + " and appId: " + applicationId);
                LorvivelHelper.sendFailureToPackage(applicationId, service, eventName, 9);
				return;
			}
			subscriptionIdentifier = subscriptionIds.get(0);
        }
        final String url = baseUrl + subscriptionIdentifier;
		LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Method.DELETE, url, null, token,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject object) {
                        FileLogger.getInstance(service).logRequest(url, Method.DELETE, true);
                        // Deletes by the identifier used in the URL, so only that one record goes.
                        EventSubscriberDb.getInstance().deleteBySubscriptionId(getService(), subscriptionIdentifier);
                        LorvivelHelper.sendSuccessToPackage(applicationId,eventName, service,registrationAction);
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
                        FileLogger.getInstance(service).logRequest(url, Method.DELETE, false);
						LorvivelHelper.sendFailureToPackage(applicationId ,service, eventName, 2);
						
					}
				});
		
		requestQueue.getRequestQueue().add(request);
	}

	@Override
	public void cancel() {
		
	}


	@Override
	public boolean isQueueable() {
		return true;
	}

	@Override
	protected void fillJson(JSONObject jsonObject) throws JSONException {

	}
	
	/**
	 * Each call starts the service once. registrationAction must be one of the two action strings
	 * execute2 compares against, or the command does nothing.
	 */
	public static void enqueue(Context applicationContext, final String eventName, final String registrationAction,String applicationId, final String token) {
		Intent subscribeIntent = new Intent(applicationContext, LorvivelService.class);
		subscribeIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 50);
		subscribeIntent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
		subscribeIntent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", registrationAction);
		subscribeIntent.putExtra("com.lorvivel.android.EXTRA_APPLICATION_ID", applicationId);
        subscribeIntent.putExtra("com.lorvivel.android.EXTRA_TOKEN",token);
		applicationContext.startService(subscribeIntent);
	}
}
