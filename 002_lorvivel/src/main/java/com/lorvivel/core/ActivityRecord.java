/*
 * Holds one recognized activity (numeric type, name, confidence, timestamp in milliseconds, time
 * zone ID and source) and converts it to and from a JSON object whose "start" value is in seconds.
 * A record comes from a live reading through create or the four-argument constructor, or is
 * rebuilt from stored JSON by the JSON constructor. Sub-activities are kept as a JSONArray of
 * small objects, and getSubActivities turns them back into ActivityRecord instances on demand.
 * getActivityName maps the type code to the string used both for the name field and in the JSON.
 * toJson also reads the channel from the ServiceScheduler singleton each time it serializes.
 */
package com.lorvivel.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecord implements ActivityRecord2 {

    public int activityType;
    public String name;
    public int confidence;
    /**
     * Milliseconds since the epoch; getTimestamp and toJson divide by 1000, so callers of the
     * interface see seconds.
     */
    public long timestamp;
    public String source = "activity_recognition";
    public String timezone;
    public JSONArray subActivities;
    public Context context;

    /**
     * Leaves the type, confidence and timestamp at 0, and the name and timezone null, so the
     * caller has to fill them in before calling toJson.
     */
    public ActivityRecord(Context context) {
        this.context = context;
        subActivities = new JSONArray();
        source = "activity_recognition";
    }

    public ActivityRecord(Context context, int activityType, int confidence, String source) {
        this.context = context;
        this.source = source;
        subActivities = new JSONArray();
        this.name = getActivityName(activityType);
        this.activityType = activityType;
        this.confidence = confidence;
        timestamp = System.currentTimeMillis();

        // Records the device's default zone ID at creation, so the record keeps that zone even if
        // the device zone changes later.
        timezone = TimeZone.getDefault().getID();
    }


    public static ActivityRecord create(Context context, int activityType, int confidence) {
        return  new ActivityRecord(context, activityType, confidence, "activity_recognition");
    }


    /**
     * Only "name" and "confidence" are required, and a missing one throws JSONException. When the
     * other keys are absent, activityType and timestamp stay 0, source keeps its default value and
     * timezone falls back to the device zone.
     */
    public ActivityRecord(Context context, JSONObject recordJson) throws JSONException {
        this.context = context;
        subActivities = new JSONArray();
        this.name = recordJson.getString("name");
        this.confidence = recordJson.getInt("confidence");
        this.timezone = recordJson.has("timezone") ? recordJson.getString("timezone") : TimeZone.getDefault().getID();
        if (recordJson.has("activity_type"))
            this.activityType = recordJson.getInt("activity_type");
        if (recordJson.has("start"))
            this.timestamp = recordJson.getLong("start") * 1000;
        if (recordJson.has("sub_activities"))
            this.subActivities = recordJson.getJSONArray("sub_activities");
        if (recordJson.has("source"))
            this.source = recordJson.getString("source");
    }


    /**
     * Reads only its argument, never the name field. Code 4 and any code without its own case,
     * such as 6 or -1, give "unknown".
     */
    public String getActivityName(int activityType) {
        String name = "";
        switch (activityType) {
            case 0:
                name = "in_vehicle";
                break;
            case 1:
                name = "on_bicycle";
                break;
            case 2:
                name = "on_foot";
                break;
            case 8:
                name = "running";
                break;
            case 7:
                name = "walking";
                break;
            case 3:
                name = "still";
                break;
            case 5:
                name = "tilting";
                break;
            case 4:
            default:
                name = "unknown";
                break;

        }
        return name;

    }

    @Override
    public String getType() {
        return name;
    }

    @Override
    public int getConfidence() {
        return confidence;
    }

    @Override
    public long getTimestamp() {
        // Integer division truncates, so 1999 ms gives 1.
        return timestamp / 1000;
    }

    /**
     * A null argument is replaced by an empty array, so the field is never null after this call.
     */
    public void setSubActivities(JSONArray subActivities) {
        this.subActivities = subActivities;
        if (this.subActivities == null) {
            this.subActivities = new JSONArray();
        }
    }

    public JSONObject toJson() throws JSONException {

        final JSONObject recordJson = new JSONObject();
        // The name is recomputed from activityType rather than read from the name field. A record
        // loaded with a name that does not match its type is therefore written out with the mapped
        // name.
        recordJson.put("name", getActivityName(activityType));
        recordJson.put("activity_type", activityType);
        recordJson.put("start", timestamp / 1000);
        recordJson.put("confidence", getConfidence());
        recordJson.put("source", source);
        recordJson.put("sub_activities", subActivities);
        recordJson.put("application", ServiceScheduler.getInstance().getWeaveChannel());
        recordJson.put("timezone", timezone);

        return recordJson;
    }

    /**
     * Replaces any existing sub-activities. Each entry keeps only the name, type and confidence.
     * If a put throws, the partly filled object is still appended.
     */
    public void setSubActivitiesFrom(ArrayList<ActivityRecord> subActivities) {
        this.subActivities = new JSONArray();
        for (ActivityRecord aRecord : subActivities) {
            JSONObject sub = new JSONObject();
            try {
                sub.put("name", getActivityName(aRecord.activityType));
                sub.put("activity_type", aRecord.activityType);
                sub.put("confidence", aRecord.getConfidence());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.subActivities.put(sub);
        }
    }

    @Override
    public  List<SubActivity> getSubActivities() {
        List activities = new ArrayList<>();
        if (subActivities != null) {
            for (int i = 0; i < subActivities.length(); i++) {
                try {
                    JSONObject jsonObject = subActivities.getJSONObject(i);
                    activities.add(new ActivityRecord(context, jsonObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return activities;
    }
}
