package com.lorvivel.resources.situation;

import com.lorvivel.command.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link SubSituationData } holds information about a situation.
 */
public class SubSituationData {

    /**
     * State of the situation.
     */
    private String state;

    /**
     * Activity that was identified during the situation.
     */
    private String activity;

    /**
     * The time when the situation was started in the format of {@link Long}.
     */
    private long startTimestamp;

    /**
     * The {@link SubPlace} that was identified during the situation.
     */
    private SubPlace place;

    private static String getStartTimestampString() {
        return "startTimestamp";
    }

    private static String getStateString() {
        return "state";
    }

    private static String getActivityString() {
        return "activity";
    }

    private static String getPlaceString() {
        return "place";
    }

    /**
     * A null argument gives an instance with null strings, a zero start time and no place.
     * Otherwise missing string keys become empty strings.
     */
    public static SubSituationData fromJson(JSONObject jsonObject) {
        SubSituationData situationData = new SubSituationData();
        if (null != jsonObject) {
            try {
                JSONObject j = new JSONObject(jsonObject.toString());
                situationData.startTimestamp = j.optLong(getStartTimestampString())*1000;
                situationData.state =  j.optString(getStateString());
                situationData.activity =  j.optString(getActivityString());
                situationData.startTimestamp =  j.optLong(getStartTimestampString(),0);
                // Unlike SituationData, this uses getJSONObject, which throws when the value is
                // not an object. The catch below then leaves place null, while state, activity and
                // start time, already set, are kept.
                if (j.has(getPlaceString())){
                    situationData.place = SubPlace.fromJson((j.getJSONObject(getPlaceString())));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return situationData;
    }

    /**
     * A null place is left out, and org.json drops null string values, so the output can lack keys
     * that fromJson would fill with empty strings.
     */
    public  JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(getStateString(), state);
            jsonObject.put(getStartTimestampString(), startTimestamp);
            jsonObject.put(getActivityString(), activity);
            if (place != null){
                jsonObject.put(getPlaceString(), place.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * @return the state of the situation.
     */
    public String getState() {
        return state;
    }

    /**
     * @return the activity that was identified during the situation.
     */
    public String getActivity() {
        return activity;
    }

    /**
     * @return the start time from situation.
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * @return the place that was identified during the situation.
     */
    public SubPlace getPlace() {
        return place;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("     " + getStateString())
                .append(": " + getState() + "\n");

        sb.append("     " + getActivityString())
                .append(": " + getActivity() + "\n");

        sb.append("     " + getStartTimestampString())
                .append(": " + DateUtils.formatDateTime(getStartTimestamp() * 1000));
        if (getPlace() != null) {
            sb.append("\n     " + getPlaceString())
                    .append(": " + getPlace());
        }

        return sb.toString();
    }
}
