/*
 * Handles the reply to a simulated-event post. It writes the stored log message, then reports
 * success or failure to the request's callback by event name. For userWokeUp events it also
 * records the wake-up time in UserSession.
 */
package com.lorvivel.command;

import android.content.Context;

import com.android.volley.Response;
import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimulatedEventPostCallback implements Response.Listener<JSONObject> {
  final Context context;
  
  final String logMessage;
  
  final SimulateEventRequest request;
  
  public SimulatedEventPostCallback(SimulateEventRequest request, Context context, String logMessage) {
    this.request = request;
    this.context = context;
    this.logMessage = logMessage;
  }
  
  public final void onResponse(JSONObject response) {
    Logger logger = Logger.getInstance(this.context);
    // Logging runs on the logger's own executor
    logger.writeLog("SimulatedEventPostCallback", this.logMessage, Logger.Category.DEFAULT);
    try {
      // Only a status_code of exactly 204 counts as success. Any other value, or a missing or
      // non-integer field, gives Unknown error type.
      if (response.getInt("status_code") == 204) {
        if (this.request.callback != null)
          this.request.callback.onSuccess(this.request.eventName); 
      } else if (this.request.callback != null) {
        this.request.callback.onFailure(this.request.eventName, "Unknown error type");
      } 
    } catch (JSONException jSONException) {
      jSONException.printStackTrace();
      if (this.request.callback != null)
        this.request.callback.onFailure(this.request.eventName, "Unknown error type"); 
    } 
    // This runs whatever the status was and stores delaySeconds times 1000, so a delay of 30
    // records 30000.
    if ("userWokeUp".equals(this.request.eventName))
      UserSession.getInstance(this.context).setLastTimeWokeUpRecorded(this.request.delaySeconds * 1000L); 
  }
}
