package com.lorvivel.ratatouille.channels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One recognized activity with its confidence, start time and, for a parent record, its
 * sub-activities (null when there are none).
 */
public class ActivityRecognitionData implements IRatatouilleChannelData {

    private String name;
    private int confidence;
    private long timestamp;
    private ArrayList<ActivityRecognitionData> subActivities;

    public ActivityRecognitionData(String name, int confidence, long timestamp, ArrayList<ActivityRecognitionData> subActivities) {
        this.name = name;
        this.confidence = confidence;
        this.timestamp = timestamp;
        this.subActivities = subActivities;
    }

    @Override
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            retval.put("name", name);
            retval.put("confidence", confidence);
            retval.put("timestamp", timestamp);
            if (subActivities != null) {
                JSONArray subs = new JSONArray();
                for (ActivityRecognitionData sub : subActivities) {
                    subs.put(sub.toJson());
                }
                retval.put("subActivities", subs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
