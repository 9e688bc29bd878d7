/*
 * Holds a timestamp and up to three SubSituationData entries (previous, current, following), built
 * from a JSON response and written back to JSON or readable text. fromJson turns the incoming
 * seconds into milliseconds and toJson turns them back, so the field holds milliseconds while the
 * JSON holds seconds. A sub-situation is parsed only when its key is present and otherwise stays
 * null; toJson and toString skip the null ones.
 */
package com.lorvivel.resources.situation;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.command.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link SituationData} object holds the previous, current and following {@link SubSituationData}.
 */
public class SituationData extends BaseResponseData {

    /**
     * The time of the current situation, in milliseconds.
     */
    private long situationTimestamp;

    /**
     * Null when the source JSON lacks the key; toJson and toString check for null before using it.
     */
    private SubSituationData previousSituation;

    private SubSituationData currentSituation;

    private SubSituationData followingSituation;

    //Keys
    private static final String SITUATION_TIMESTAMP = "situationTimestamp";
    private static final String CURRENT_SITUATION = "currentSituation";
    private static final String PREVIOUS_SITUATION = "previousSituation";
    private static final String FOLLOWING_SITUATION = "followingSituation";

    /**
     * @param rawData the raw response data.
     */
    public SituationData(Object rawData) {
        super(rawData);
    }

    /**
     * With a null argument, the result has a zero timestamp and three null sub-situations. On a
     * JSONException, fields parsed before the failure are kept and the rest keep their defaults.
     */
    public static SituationData fromJson(JSONObject jsonObject) {
        SituationData situationData = new SituationData(jsonObject);
        if (null != jsonObject) {
            try {
                // Reparses the text form into a new object, so the reads below work on a copy
                // rather than on the caller's object.
                JSONObject j = new JSONObject(jsonObject.toString());
                // Seconds to milliseconds: 1700 becomes 1,700,000. A missing or non-numeric key
                // gives 0.
                situationData.situationTimestamp = j.optLong(SITUATION_TIMESTAMP)*1000;
                if (j.has(CURRENT_SITUATION)){
                    // If the key holds something other than an object, optJSONObject gives null,
                    // and SubSituationData.fromJson then returns an empty instance rather than
                    // null.
                    situationData.currentSituation = SubSituationData.fromJson(j.optJSONObject(CURRENT_SITUATION));
                }
                if (j.has(PREVIOUS_SITUATION)){
                    situationData.previousSituation = SubSituationData.fromJson(j.optJSONObject(PREVIOUS_SITUATION));
                }
                if (j.has(FOLLOWING_SITUATION)){
                    situationData.followingSituation = SubSituationData.fromJson(j.optJSONObject(FOLLOWING_SITUATION));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  situationData;
    }

    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            // Integer division turns milliseconds back into seconds and drops any remainder:
            // 1,700,999 ms is written as 1700.
            jsonObject.put(SITUATION_TIMESTAMP, situationTimestamp/1000);
            if (previousSituation != null){
                jsonObject.put(PREVIOUS_SITUATION, previousSituation.toJson());
            }
            if (currentSituation != null){
                jsonObject.put(CURRENT_SITUATION, currentSituation.toJson());
            }
            if (followingSituation != null){
                jsonObject.put(FOLLOWING_SITUATION, followingSituation.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * @return the time of the current situation, in milliseconds.
     */
    public long getSituationTimestamp() {
        return situationTimestamp;
    }

    /**
     * @return the current situation object.
     */
    public SubSituationData getCurrentSituation() {
        return currentSituation;
    }

    /**
     * @return the previous situation object.
     */
    public SubSituationData getPreviousSituation() {
        return previousSituation;
    }

    /**
     * @return the following situation object.
     */
    public SubSituationData getFollowingSituation(){
        return followingSituation;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SITUATION_TIMESTAMP).append(" : " + DateUtils.formatDateTime(getSituationTimestamp()) + "\n");
        if (getPreviousSituation() != null) {
            sb.append(PREVIOUS_SITUATION+"\n");
            sb.append(getPreviousSituation().toString() + "\n");
        }
        if (getCurrentSituation() != null) {
            sb.append(CURRENT_SITUATION+"\n");
            sb.append(getCurrentSituation().toString() + "\n");
        }
        if (getFollowingSituation() != null) {
            sb.append(FOLLOWING_SITUATION+"\n");
            // Unlike the two sections above, the last one gets no trailing newline.
            sb.append(getFollowingSituation().toString());
        }

        return sb.toString();
    }
}
