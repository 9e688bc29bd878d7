/*
 * Holds one sub-situation: a state, an activity, a start timestamp and an optional SubPlace,
 * parsed from and written to JSON. SituationData calls fromJson for each of its previous, current
 * and following entries and toJson when serialising. toString produces the indented block that
 * SituationData.toString prints under each key. The private key helpers are shared by parsing,
 * writing and printing, so changing a key name there changes it everywhere at once.
 */
package com.lorvivel.resources.situation;

import com.lorvivel.android.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model representing the Situation sub-situation model.
 * @see {@link com.lorvivel.resources.situation.SituationData}
 */
public class SubSituationData {

    private String state;
    private String activity;
    private long startTimestamp;
    private SubPlace place;

    /**
     * A null argument returns an instance with null strings, timestamp 0 and no place.
     */
    public static SubSituationData fromJson(JSONObject subSituationObject){
        SubSituationData subSituationData = new SubSituationData();
        if(subSituationObject!=null) {
            try {
                JSONObject sSitObject = new JSONObject(subSituationObject.toString());
                subSituationData.startTimestamp = sSitObject.optLong(getStartTimestampString())*1000;
                subSituationData.state = sSitObject.optString(getStateString());
                subSituationData.activity = sSitObject.optString(getActivityString());
                // The stored start timestamp is the value read here, unscaled, with 0 for a
                // missing key. toJson writes it back as is, and toString multiplies it by 1000
                // before formatting.
                subSituationData.startTimestamp = sSitObject.optLong(getStartTimestampString(),0);
                // A place value that is not an object makes getJSONObject throw. The catch leaves
                // place null while state, activity and timestamp keep what was already read.
                if(sSitObject.has(getPlaceString())) {
                    subSituationData.place = SubPlace.fromJson(sSitObject.getJSONObject(getPlaceString()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return subSituationData;
    }

    public  JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(getStateString(),state);
            jsonObject.put(getStartTimestampString(),startTimestamp);
            jsonObject.put(getActivityString(),activity);
            if(place!=null) jsonObject.put(getPlaceString(),place.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * @return A {@link #state} object of the state of the sub-situation
     */
    public String getState() {
        return state;
    }

    /**
     * @return A {@link #activity} object of the activity of the sub-situation
     */
    public String getActivity() {
        return activity;
    }

    /**
     * @return A {@link #startTimestamp} object of the start timestamp of the sub-situation
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * @return A {@link #place} object of the place of the sub-situation
     */
    public SubPlace getPlace() {
        return place;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Each line is indented with five spaces so it sits under the key SituationData.toString
        // prints; the place line uses SubPlace.toString.
        builder.append("     "+getStateString()).append(": "+getState()+"\n")
                .append("     "+getActivityString()).append(": "+getActivity()+"\n")
                .append("     "+getStartTimestampString()).append(": "+ DateUtils.formatDate(getStartTimestamp()*1000));
        if(getPlace() != null) builder.append("\n     "+getPlaceString()).append(": "+getPlace()).toString();

        return builder.toString();
    }

    private static String getStartTimestampString(){
        return "startTimestamp";
    }

    private static String getStateString(){
        return "state";
    }

    private static String getActivityString(){
        return "activity";
    }

    private static String getPlaceString(){
        return "place";
    }
}
