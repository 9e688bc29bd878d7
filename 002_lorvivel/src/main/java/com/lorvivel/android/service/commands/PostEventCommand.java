/*
 * Posts one detected event to the server's events endpoint and passes the server's status code,
 * with the event's timestamp, to EventLogStore. An event arrives either through sendEvent, which
 * starts LorvivelService with the fields as Intent extras, or from JSON written by fillJson, whose
 * keys the JSON constructor reads back. On a failed request the command puts itself into
 * PendingCommandTable. Posting is skipped when the send-events preference is off or the user is
 * not registered.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.EventLogStore;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.LorvivelHelper;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;
import com.lorvivel.core.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventCommand extends Command {
	private long timestamp;
	private long detectionTimestamp;
	private String eventName;
	private org.json.JSONObject extraJson;
	private boolean simulation;
	
	/**
	 * Missing timestamps read as -1 here. An extra JSON string that fails to parse is printed and
	 * leaves extraJson null.
	 */
	public PostEventCommand(Service service, Intent extras) {
		super(service, extras);
		eventName = extras.getStringExtra("com.lorvivel.android.EXTRA_NAME");
		detectionTimestamp = extras.getLongExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP", -1);
		timestamp = extras.getLongExtra("com.neuea.android.EVENT_TIMESTAMP",-1);
		simulation = extras.getBooleanExtra("EXTRA_SIMULATION_EVENT",false);
		String json = extras.getStringExtra("com.lorvivel.android.EXTRA_JSON_OBJECT");
		if(json != null){
			try {
				extraJson = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Unlike the Intent constructor, missing timestamps come back as 0 through optLong, and a
	 * missing name comes back as an empty string.
	 */
	public PostEventCommand(Service service, JSONObject jsonCommand) {
		super(service, jsonCommand);
		timestamp = jsonCommand.optLong("timestamp");
		detectionTimestamp = jsonCommand.optLong("eventDetectionTimestamp");
		eventName = jsonCommand.optString("name");
		extraJson = jsonCommand.optJSONObject("extraJson");
		simulation = jsonCommand.optBoolean("eventSimulation", false);
	}

	/**
	 * Starts LorvivelService with id 26, which CommandFactory maps back to this class. extraJson
	 * travels as a string and is parsed again in the constructor.
	 */
	public static void sendEvent(Context context, long timestamp, long detectionTimestamp, String eventName, JSONObject extraJson, boolean simulation) {
		Intent intent = new Intent(context, LorvivelService.class);
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 26);
		intent.putExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP", detectionTimestamp);
		intent.putExtra("com.neuea.android.EVENT_TIMESTAMP",timestamp);
		intent.putExtra("com.lorvivel.android.EXTRA_NAME", eventName);
		intent.putExtra("EXTRA_SIMULATION_EVENT", simulation);
		if(extraJson != null){
			intent.putExtra("com.lorvivel.android.EXTRA_JSON_OBJECT", extraJson.toString());
		}
		
		FileLogger.getInstance(context).logMessage("Info", "Adding new post event to db : " + eventName + " detection timestamp : " + detectionTimestamp);
		context.startService(intent);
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
	public void execute2()  {
		// The preference defaults to true, so sending stays on unless it has been stored as false.
		boolean sendEventIsEnabled = PreferencesManager.getInstance(service).getPreferences().getBoolean(service.getString(R.string.lorvivel_sdk_send_events_to_server),true);
		if(!sendEventIsEnabled){
			FileLogger.getInstance(service).logMessage("Info", "Sending events to the server isn't enabled, event " + eventName + " won't be sent");
			return;
		}
		if(!LorvivelHelper.isRegistered(service))
			return;
		analytics.logMessage("Info", "PostEventCommand executeOnline");
		String url = MapUrls.BASE_URL + "api/events";
		final JSONObject body = new JSONObject();
		try{
			// When extraJson is null this put removes "metadata", so the body has no metadata key
			// rather than a null one.
			body.put("metadata", extraJson);
			body.put("timestamp", timestamp);
			body.put("detectionTimestamp", detectionTimestamp);
			body.put("name", eventName);
			body.put("test", simulation);
		}catch(Exception e){
			e.printStackTrace();
		}
		analytics.logMessage("Info", "posting event to server: " + body.toString());
		LorvivelJsonRequest request = new LorvivelJsonRequest(settings,Method.POST, url,body, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				FileLogger.getInstance(service).logRequest(url, Method.POST, true);
				
				int statusCode = 0;
				try {
					// A reply without status_code keeps 0, which is then logged and passed on as
					// the status.
					statusCode = response.getInt("status_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				analytics.logMessage("Info", "PostEventCommand: the event " + eventName + " posted successfully. Status Code = " + statusCode + " Response = " + response.toString());
				analytics.logMessage("Info", "deleting event from local db." + eventName);
				
				try {
					// Reads back the same timestamp that was put in the body; for example, an
					// event sent with timestamp 1500 is reported to updateServerStatus with 1500
					// and the status code.
					EventLogStore.getInstance().updateServerStatus(getService(),body.getLong("timestamp"), statusCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				analytics.logMessage("Error", "PostEventCommand: an error occurred while tried to post event\n" + body.toString() + "\n" + error.getMessage() + " " + error.getCause());
				FileLogger.getInstance(service).logRequest(url, Method.POST, false);
				// Only the error path requeues. Any reply that reaches onResponse is not requeued,
				// whatever its status_code.
				PendingCommandTable.getInstance().enqueue(PostEventCommand.this);
				
			}
		});
		requestQueue.getRequestQueue().add(request);
		
	}
	
	@Override
	public void cancel() {
		
	}


	@Override
	public boolean isQueueable() {
		return false;
	}

	/**
	 * Every field the JSON constructor reads is written here, so a rebuilt command posts the same
	 * event. The key names differ from the POST body: detectionTimestamp is stored as
	 * eventDetectionTimestamp and simulation as eventSimulation.
	 */
	@Override
	protected void fillJson(JSONObject jsonObject) throws JSONException {
		jsonObject.put("timestamp", timestamp);
		jsonObject.put("eventDetectionTimestamp", detectionTimestamp);
		jsonObject.put("name", eventName);
		jsonObject.put("extraJson", extraJson);
		jsonObject.put("eventSimulation", simulation);
		
	}

}
