package com.lorvivel.command;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One detected activity with its confidence, start time in milliseconds, timezone, source and
 * sub-activities, read from JSON or built from a type code.
 */
public final class ActivityRecord
{
    public Context context;
    public int activityType;
    public int confidence;
    public String name;
    public long startTime;
    public JSONArray subActivities;
    public String source;
    public String timezone;
    public JSONArray probableActivities;
    
    public ActivityRecord(final Context context) {
        this.source = "activity_recognition";
        this.subActivities = new JSONArray();
        this.probableActivities = new JSONArray();
        this.context = context;
        this.source = "activity_recognition";
    }
    
    /**
     * "name" and "confidence" are required and throw JSONException when missing. All other keys
     * are optional.
     */
    public ActivityRecord(final Context context, final JSONObject jsonObject) throws JSONException {
        this.source = "activity_recognition";
        this.subActivities = new JSONArray();
        this.probableActivities = new JSONArray();
        this.context = context;
        this.name = jsonObject.getString("name");
        this.confidence = jsonObject.getInt("confidence");
        String timeZone;
        if (jsonObject.has("timezone")) {
            timeZone = jsonObject.getString("timezone");
        }
        else {
            // A missing timezone falls back to the device default.
            timeZone = TimeZone.getDefault().getID();
        }
        this.timezone = timeZone;
        if (jsonObject.has("activity_type")) {
            this.activityType = jsonObject.getInt("activity_type");
        }
        if (jsonObject.has("start")) {
            // JSON "start" is in seconds and is stored in milliseconds: 1500 becomes 1500000.
            // Without it startTime stays 0.
            this.startTime = jsonObject.getLong("start") * 1000L;
        }
        if (jsonObject.has("sub_activities")) {
            this.subActivities = jsonObject.getJSONArray("sub_activities");
        }
        if (jsonObject.has("source")) {
            this.source = jsonObject.getString("source");
        }
        if (jsonObject.has("probable_activities")) {
            this.probableActivities = jsonObject.getJSONArray("probable_activities");
        }
    }
    
    /**
     * The start time is taken as the current time in milliseconds.
     */
    public ActivityRecord(final Context context, final int activityType, final int confidence, final String source) {
        this.source = "activity_recognition";
        this.subActivities = new JSONArray();
        this.probableActivities = new JSONArray();
        this.context = context;
        this.source = source;
        this.name = typeName(activityType);
        this.activityType = activityType;
        this.confidence = confidence;
        this.startTime = System.currentTimeMillis();
        this.timezone = TimeZone.getDefault().getID();
    }
    
    public static ActivityRecord create(final Context context, final int n, final int n2) {
        return new ActivityRecord(context, n, n2, "activity_recognition");
    }
    
    /**
     * Codes not listed, such as 4 and 6, map to "unknown".
     */
    public static String typeName(final int n) {
        switch (n) {
            case 0: {
                return "in_vehicle";
            }
            case 1: {
                return "on_bicycle";
            }
            case 2: {
                return "on_foot";
            }
            case 8: {
                return "running";
            }
            case 7: {
                return "walking";
            }
            case 3: {
                return "still";
            }
            case 5: {
                return "tilting";
            }
            default: {
                return "unknown";
            }
        }
    }
    
    // Start time in seconds.
    public final long getStartTime() {
        // Truncates: 1500999 ms gives 1500.
        return this.startTime / 1000L;
    }
    
    /**
     * Replaces all sub-activities. Each entry keeps only name, type and confidence, so start time
     * and source are lost. If a put fails, the partly filled object is still added.
     */
    public final void setSubActivities(final ArrayList<ActivityRecord> list) {
        this.subActivities = new JSONArray();
        for (final ActivityRecord activityRecord : list) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", typeName(activityRecord.activityType));
                jsonObject.put("activity_type", activityRecord.activityType);
                jsonObject.put("confidence", activityRecord.confidence);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            this.subActivities.put(jsonObject);
        }
    }
    
    /**
     * Entries missing name or confidence are skipped. Parsed entries get startTime 0 unless
     * "start" is present.
     */
    public final List<ActivityRecord> getSubActivities() {
        final ArrayList<ActivityRecord> list = new ArrayList<ActivityRecord>();
        if (this.subActivities != null) {
            for (int i = 0; i < this.subActivities.length(); ++i) {
                try {
                    list.add(new ActivityRecord(this.context, this.subActivities.getJSONObject(i)));
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return list;
    }
}
