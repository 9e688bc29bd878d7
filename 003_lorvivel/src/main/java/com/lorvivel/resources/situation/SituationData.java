/*
 * Holds one situation snapshot made of a timestamp and up to three sub-situations (previous,
 * current, following), read from and written back to JSON. fromJson fills the fields from a
 * JSONObject and passes each nested object to SubSituationData.fromJson. toJson reverses this, and
 * toString renders a readable multi-line form. The timestamp is kept at 1000 times the JSON value,
 * so the scale factors in fromJson and toJson must stay paired.
 */
package com.lorvivel.resources.situation;

import com.lorvivel.android.utils.DateUtils;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Situation model given to an SDK developer partner
 * @see {@link com.lorvivel.resources.situation.SituationCallbacks}
 */
public class SituationData extends BaseResponseData {

    /**
     * Stored as 1000 times the JSON value; a missing key gives 0.
     */
    private long situationTimestamp;
    private SubSituationData previousSituation;
    private SubSituationData currentSituation;
    private SubSituationData followingSituation;

    private static final String SITUATION_TIMESTAMP = "situationTimestamp";
    private static final String CURRENT_SITUATION = "currentSituation";
    private static final String PREVIOUS_SITUATION = "previousSituation";
    private static final String FOLLOWING_SITUATION = "followingSituation";

    public SituationData(Object originalResponseObject) {
        super(originalResponseObject);
    }

    public static SituationData fromJson(JSONObject situationObject){
        SituationData situationData = new SituationData(situationObject);
        if(situationObject!=null) {
            try {
                JSONObject sitObject = new JSONObject(situationObject.toString());
                // Example: a situationTimestamp of 1500 in the JSON is stored as 1500000, and
                // toJson divides by 1000 to write 1500 again.
                situationData.situationTimestamp = sitObject.optLong(SITUATION_TIMESTAMP)*1000;
                // The has() check means an absent key leaves the field null. A key that is present
                // but not an object makes optJSONObject return null, and SubSituationData.fromJson
                // then yields an instance with empty fields.
                if(sitObject.has(CURRENT_SITUATION)) {
                    situationData.currentSituation = SubSituationData.fromJson(sitObject.optJSONObject(CURRENT_SITUATION));
                }
                if(sitObject.has(PREVIOUS_SITUATION)) {
                    situationData.previousSituation = SubSituationData.fromJson(sitObject.optJSONObject(PREVIOUS_SITUATION));
                }
                if(sitObject.has(FOLLOWING_SITUATION)) {
                    situationData.followingSituation = SubSituationData.fromJson(sitObject.optJSONObject(FOLLOWING_SITUATION));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return situationData;
    }

    public  JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            // Divides out the factor applied in fromJson. Null sub-situations are skipped, so the
            // output has the same sub-situation keys the input had.
            jsonObject.put(SITUATION_TIMESTAMP,situationTimestamp/1000);
            if(previousSituation!=null) jsonObject.put(PREVIOUS_SITUATION, previousSituation.toJson());
            if(currentSituation!=null) jsonObject.put(CURRENT_SITUATION, currentSituation.toJson());
            if(followingSituation!=null) jsonObject.put(FOLLOWING_SITUATION, followingSituation.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * @return A {@link #situationTimestamp} object of the timestamp of the situation.
     */
    public long getSituationTimestamp() {
        return situationTimestamp;
    }

    /**
     * @return A {@link #currentSituation} object of the current situation.
     */
    public SubSituationData getCurrentSituation() {
        return currentSituation;
    }

    /**
     * @return A {@link #previousSituation} object of the previous situation.
     */
    public SubSituationData getPreviousSituation() {
        return previousSituation;
    }

    /**
     * @return A {@link #followingSituation}  object of the following situation.
     */
    public SubSituationData getFollowingSituation() {
        return followingSituation;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The scaled timestamp is formatted by DateUtils.formatDate. Each present sub-situation
        // follows as its key on one line and its own toString below, and the last section has no
        // trailing newline.
        builder.append(SITUATION_TIMESTAMP).append(" : " + DateUtils.formatDate(getSituationTimestamp())+"\n");
        if(getPreviousSituation()!=null) builder.append(PREVIOUS_SITUATION).append("\n").append(getPreviousSituation().toString()+"\n");
        if(getCurrentSituation()!=null) builder.append(CURRENT_SITUATION).append("\n").append(getCurrentSituation().toString()+"\n");
        if(getFollowingSituation()!=null) builder.append(FOLLOWING_SITUATION).append("\n").append(getFollowingSituation().toString());

        return builder.toString();
    }
}
