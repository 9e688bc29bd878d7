package com.lorvivel.resources.situation;

import com.lorvivel.core.DateFormats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This sub-class represents the state data.
 */
public class SubSituationData {
    private String state;
    private String activity;
    private long startTimestamp;
    private SubPlace place;

    /**
     * Construct a <b>SubSituationData</b> instance based on server API response
     *
     * @param json the JSON that is representing the state data
     * @return an <b>SubSituationData</b> object
     */
    public static SubSituationData fromJson(JSONObject json) {
        SubSituationData stateData = new SubSituationData();
        try {
            if (json != null) {
                // Parsing a copy from the string form leaves the caller's object untouched.
                JSONObject situationJson = new JSONObject(json.toString());
                stateData.startTimestamp = situationJson.optLong(getStartTimestampString()) * 1000;
                // optString yields an empty string, not null, when the key is absent.
                stateData.state = situationJson.optString(getStateString());
                stateData.activity = situationJson.optString(getActivityString());
                stateData.startTimestamp = situationJson.optLong(getStartTimestampString(), 0);

                // getJSONObject throws if "place" is not an object, which drops the place and
                // keeps the fields read so far.
                if (situationJson.has(getPlaceString())) {
                    stateData.place = SubPlace.fromJson(situationJson.getJSONObject(getPlaceString()));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stateData;
    }

    /**
     * Creates a <b>JSONObject</b> representing the state data
     *
     * @return a <b>JSONObject</b>
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(getStateString(), this.state);
            // Written as held, with no conversion between seconds and milliseconds.
            jsonObject.put(getStartTimestampString(), this.startTimestamp);
            jsonObject.put(getActivityString(), this.activity);
            // A missing place is omitted instead of being written as null.
            if (this.place != null) {
                jsonObject.put(getPlaceString(), this.place.toJson());
            }
        } catch (JSONException e) {
            /* swallow exception*/
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * get the <b>State</b>.
     */
    public String getState() {
        return state;
    }

    /**
     * get the <b>Activity</b>.
     */
    public String getActivity() {
        return activity;
    }

    /**
     * get the start timestamp as received from the server (in seconds).
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * get the <b>Place</b>.
     *
     * @return null if there is no Place.
     */
    public SubPlace getPlace() {
        return place;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("     " + getStateString()).append(": " + this.getState() + "\n")
                .append("     " + getActivityString()).append(": " + this.getActivity() + "\n")
                .append("     " + getStartTimestampString()).append(": " + DateFormats.formatDateTime(this.getStartTimestamp() * 1000));

        if (getPlace() != null) {
            sb.append("\n     " + getPlaceString()).append(": " + getPlace()).toString();
        }
        return sb.toString();
    }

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


}
