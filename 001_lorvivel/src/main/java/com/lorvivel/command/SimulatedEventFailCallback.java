/*
 * Turns a failed simulated-event post into a failure callback that carries the server's first
 * error message.
 */
package com.lorvivel.command;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SimulatedEventFailCallback implements Response.ErrorListener {
  final SimulateEventRequest request;
  
  public SimulatedEventFailCallback(SimulateEventRequest request) {
    this.request = request;
  }
  
  @Override
  public final void onErrorResponse(VolleyError error) {
    // Nothing is reported when there is no response body or no callback to notify.
    if (error != null && error.networkResponse != null && error.networkResponse.data != null && this.request.callback != null)
      try {
        // For a body of {"errors":[{"message":"bad time"}]} the callback receives bad time. An
        // empty errors array, a body that is not JSON, or a missing key each give Unknown error
        // type.
        JSONArray jSONArray = (new JSONObject(new String(error.networkResponse.data))).getJSONArray("errors");
        if (jSONArray.length() > 0) {
          JSONObject jSONObject = jSONArray.getJSONObject(0);
          this.request.callback.onFailure(this.request.eventName, jSONObject.getString("message"));
          return;
        } 
        this.request.callback.onFailure(this.request.eventName, "Unknown error type");
        return;
      } catch (Exception exception) {
        this.request.callback.onFailure(this.request.eventName, "Unknown error type");
      }  
  }
}
