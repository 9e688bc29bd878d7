package com.lorvivel.ratatouille.channels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The activity-recognition channel: one or more recognized activities.
 */
public class ActivityRecognitionChannelData implements IRatatouilleChannelData {

    private ArrayList<ActivityRecognitionData> activities;

    public ActivityRecognitionChannelData(ArrayList<ActivityRecognitionData> activities) {
        this.activities = activities;
    }

    public ActivityRecognitionChannelData(ActivityRecognitionData activity) {
        this.activities = new ArrayList<>();
        this.activities.add(activity);
    }

    @Override
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (ActivityRecognitionData activity : activities) {
                array.put(activity.toJson());
            }
            retval.put("activities", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
