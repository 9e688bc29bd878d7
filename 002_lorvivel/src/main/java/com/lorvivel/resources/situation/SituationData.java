package com.lorvivel.resources.situation;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.core.DateFormats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the situation data.
 */
@SuppressWarnings("UnusedDeclaration")
public class SituationData extends BaseResponseData {

    /**
     * @param jsonObject the response JSON or a status code
     */
    public SituationData(Object jsonObject) {
        super(jsonObject);
    }

    private long situationTimestamp;
    private SubSituationData previousSituation;
    private SubSituationData currentSituation;
    private SubSituationData followingSituation;

    private static final String SITUATION_TIMESTAMP = "situationTimestamp";
    private static final String CURRENT_SITUATION = "currentSituation";
    private static final String PREVIOUS_SITUATION = "previousSituation";
    private static final String FOLLOWING_SITUATION = "followingSituation";

    /**
     * Construct a <b>SituationData</b> instance based on server API response
     *
     * @param json the JSON that is representing the situation data.
     * @return a <b>SituationData</b> object.
     */
    public static SituationData fromJson(JSONObject json) {
        // The status code comes from the "status_code" field of the same JSON. It falls back to
        // 9001 when absent, or stays 0 when json is null.
        SituationData situationData = new SituationData(json);
        try {
            if (json != null) {
                // Parsing a copy from the string form leaves the caller's object untouched.
                JSONObject situationJson = new JSONObject(json.toString());
                // The server sends seconds but the field keeps milliseconds, e.g. 1500 becomes
                // 1500000. A missing field yields 0.
                situationData.situationTimestamp = situationJson.optLong(SITUATION_TIMESTAMP) * 1000;
                // Each sub-situation is set only when its key is present; otherwise the getter
                // returns null.
                if (situationJson.has(CURRENT_SITUATION)) {
                    situationData.currentSituation = SubSituationData.fromJson(situationJson.optJSONObject(CURRENT_SITUATION));
                }
                if (situationJson.has(PREVIOUS_SITUATION)) {
                    situationData.previousSituation = SubSituationData.fromJson(situationJson.optJSONObject(PREVIOUS_SITUATION));
                }
                if (situationJson.has(FOLLOWING_SITUATION)) {
                    situationData.followingSituation = SubSituationData.fromJson(situationJson.optJSONObject(FOLLOWING_SITUATION));
                }
            }
        } catch (JSONException e) {
            /* swallow exception*/
            e.printStackTrace();
        }
        return situationData;
    }

    /**
     * Creates a <b>JSONObject</b> representing the situation data
     *
     * @return a <b>JSONObject</b>
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Converts milliseconds back to seconds so that fromJson reads it back unchanged, e.g.
            // 1500000 becomes 1500.
            json.put(SITUATION_TIMESTAMP, situationTimestamp/1000);
            // Null sub-situations are left out rather than written as null.
            if (this.previousSituation != null) {
                json.put(PREVIOUS_SITUATION, previousSituation.toJson());
            }
            if (this.currentSituation != null) {
                json.put(CURRENT_SITUATION, currentSituation.toJson());
            }
            if (this.followingSituation != null) {
                json.put(FOLLOWING_SITUATION, followingSituation.toJson());
            }
        } catch (JSONException e) {
            /* swallow exception*/
            e.printStackTrace();
        }
        return json;
    }

    /**
     * get the absolute timestamp (in milliseconds) of the situation data.
     */
    public long getSituationTimestamp() {
        return situationTimestamp;
    }

    /**
     * Sub situation representing the current user situation (i.e the user current state).
     */
    public SubSituationData getCurrentSituation() {
        return currentSituation;
    }

    /**
     * Sub situation representing the previous user situation (i.e. previous state).
     *
     * @return null if no previous situation available.
     */
    public SubSituationData getPreviousSituation() {
        return previousSituation;
    }

    /**
     * Sub situation representing the following user situation.
     *
     * @return null if no following situation available.
     */
    public SubSituationData getFollowingSituation() {
        return followingSituation;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The timestamp is already in milliseconds here, so no scaling is applied.
        sb.append(SITUATION_TIMESTAMP).append(" : " + DateFormats.formatDateTime(getSituationTimestamp()) + "\n");
        if (getPreviousSituation() != null)
            sb.append(PREVIOUS_SITUATION + "\n").append(getPreviousSituation().toString() + "\n");
        if (getCurrentSituation() != null)
            sb.append(CURRENT_SITUATION + "\n").append(getCurrentSituation().toString() + "\n");
        if (getFollowingSituation() != null)
            sb.append(FOLLOWING_SITUATION + "\n").append(getFollowingSituation().toString());
        return sb.toString();
    }
}
