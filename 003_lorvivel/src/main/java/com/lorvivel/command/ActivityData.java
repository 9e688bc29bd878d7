package com.lorvivel.command;

import android.content.Context;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recognized activity. timestamp is kept in milliseconds; the JSON "start" field is in whole
 * seconds, the form the recognition records take everywhere else.
 */
public class ActivityData {

    public int activityType;
    public String name;
    public int confidence;
    public long timestamp;
    public String source = "activity_recognition";
    public String timezone;
    public JSONArray subActivities = new JSONArray();
    public JSONArray probableActivities = new JSONArray();

    /**
     * Leaves timestamp and activityType at 0, and name and timezone null.
     */
    public ActivityData(Context context) {
    }

    /**
     * The name is taken from the type code and the timestamp is the current time.
     */
    public ActivityData(Context context, int activityType, int confidence, String source) {
        this.activityType = activityType;
        this.name = typeName(activityType);
        this.confidence = confidence;
        this.source = source;
        this.timestamp = System.currentTimeMillis();
        this.timezone = TimeZone.getDefault().getID();
    }

    /**
     * "name" and "confidence" are required; a missing timezone falls back to the device zone.
     */
    public ActivityData(Context context, JSONObject json) throws JSONException {
        this.name = json.getString("name");
        this.confidence = json.getInt("confidence");
        this.timezone = json.has("timezone") ? json.getString("timezone") : TimeZone.getDefault().getID();
        this.activityType = json.optInt("activity_type");
        this.timestamp = json.optLong("start") * 1000L;
        if (json.has("source")) {
            this.source = json.getString("source");
        }
        if (json.has("sub_activities")) {
            this.subActivities = json.getJSONArray("sub_activities");
        }
        if (json.has("probable_activities")) {
            this.probableActivities = json.getJSONArray("probable_activities");
        }
    }

    /**
     * Codes not listed, such as 4 and 6, map to "unknown".
     */
    public static String typeName(int activityType) {
        switch (activityType) {
            case 0:
                return "in_vehicle";
            case 1:
                return "on_bicycle";
            case 2:
                return "on_foot";
            case 3:
                return "still";
            case 5:
                return "tilting";
            case 7:
                return "walking";
            case 8:
                return "running";
            default:
                return "unknown";
        }
    }

    public int getConfidence() {
        return confidence;
    }

    public long getTimestampSeconds() {
        return timestamp / 1000L;
    }

    public String getLabel() {
        return name;
    }

    /**
     * null is replaced by an empty array, so toJson always writes a list.
     */
    public void setSubActivities(JSONArray subActivities) {
        this.subActivities = subActivities != null ? subActivities : new JSONArray();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("activity_type", activityType);
        json.put("start", getTimestampSeconds());
        json.put("confidence", confidence);
        json.put("source", source);
        json.put("sub_activities", subActivities);
        json.put("probable_activities", probableActivities);
        json.put("timezone", timezone);
        return json;
    }
}
