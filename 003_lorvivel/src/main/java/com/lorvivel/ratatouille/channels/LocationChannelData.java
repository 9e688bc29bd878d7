/*
 * Carries one location reading as a channel payload, built either from plain values or from JSON
 * and written back under the same four keys.
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationChannelData implements IRatatouilleChannelData {

  private double latitude;
  private double longitude;
  private double accuracy;
  private long timestamp;

  public LocationChannelData(double latitude, double longitude, double accuracy, long timestamp) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
    this.timestamp = timestamp;
  }

  /**
   * A missing key, or a value that cannot be read as a number, makes this constructor throw
   * JSONException instead of defaulting to zero.
   */
  public LocationChannelData(JSONObject data) throws JSONException {
    longitude = data.getDouble("longitude");
    latitude = data.getDouble("latitude");
    accuracy = data.getDouble("accuracy");
    timestamp = data.getLong("timestamp");

  }

  @Override public JSONObject toJson() {
    JSONObject retval = new JSONObject();
    try {
      retval.put("longitude", longitude);
      retval.put("latitude", latitude);
      retval.put("accuracy", accuracy);
      retval.put("timestamp", timestamp);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return retval;
  }
}
