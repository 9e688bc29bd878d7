package com.lorvivel.gms;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.command.ActivityData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the activity recognition result that Google Play services puts on the intent. The
 * listener is for the client callbacks of {@code ActivityRecognizer}; parsing needs none.
 */
public class ActivityIntentParser {
    private final Context context;

    public ActivityIntentParser(Context context, GmsCallback listener) {
        this.context = context;
    }

    /**
     * Returns null when the intent carries no recognition result. The probable activities are
     * kept when more than one is reported; an on-foot result keeps its running and walking
     * candidates as sub-activities.
     */
    public ActivityData parse(Intent intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) {
            return null;
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        List<DetectedActivity> probableActivities = result.getProbableActivities();
        DetectedActivity current = result.getMostProbableActivity();
        ActivityData activityData = new ActivityData(context, current.getType(), current.getConfidence(), "activity_recognition");

        JSONArray subActivities = new JSONArray();
        for (DetectedActivity activity : probableActivities) {
            JSONObject json = toJson(activity);
            if (probableActivities.size() > 1) {
                activityData.probableActivities.put(json);
            }
            if (current.getType() == DetectedActivity.ON_FOOT
                    && (activity.getType() == DetectedActivity.RUNNING || activity.getType() == DetectedActivity.WALKING)) {
                subActivities.put(json);
            }
        }
        if (current.getType() == DetectedActivity.ON_FOOT) {
            activityData.setSubActivities(subActivities);
        }
        return activityData;
    }

    public boolean isStill(int activityType) {
        return activityType == DetectedActivity.STILL;
    }

    private JSONObject toJson(DetectedActivity activity) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", ActivityData.typeName(activity.getType()));
            json.put("activity_type", activity.getType());
            json.put("confidence", activity.getConfidence());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
