/*
 * Holds one recognized event: a code, a timestamp and optional named metadata, with a one-line
 * text form from toString.
 */
package com.lorvivel.ratatouille;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RatatouilleEvent {

  private String eventCode;
  private long timestamp;
  private double confidence;
  private String name;
  private Map<String, Object> metadata;

  public RatatouilleEvent(String eventCode) {
    this.eventCode = eventCode;
  }

  public void addMetadata(String name, String value) {
    // The map is created on the first add, so getMetadata returns null for an event without
    // metadata.
    if (metadata == null) {
      metadata = new HashMap<>();
    }
    try {
      // A value such as {"a":1} is stored as a JSONObject, while plain text fails to parse and is
      // stored as a string; a repeated name replaces the earlier value.
      JSONObject valueJson = new JSONObject(value);
      metadata.put(name, valueJson);
    } catch (JSONException e) {
      metadata.put(name, value);
    }
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  @Override public String toString() {
    // Example: code X at timestamp 5 with entry k=v gives "X at 5 {k:v}", with entries in HashMap
    // order.
    String eventStr = eventCode + " at " + timestamp;
    if (metadata != null && metadata.size() > 0) {
      eventStr += " {";
      boolean isFirstParam = true;
      for (Map.Entry<String, Object> currMetadataParam : metadata.entrySet()) {
        if (isFirstParam) {
          isFirstParam = false;
        } else {
          eventStr += ", ";
        }
        eventStr += currMetadataParam.getKey() + ":" + currMetadataParam.getValue();
      }
      eventStr += "}";
    }
    return eventStr;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getEventCode() {
    return eventCode;
  }

  public double getConfidence() {
    return confidence;
  }

  public String getName() {
    return name;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }
}
