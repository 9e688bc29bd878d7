/*
 * Builds a situation wrapper from a server response. fromJson re-parses the response text, reads
 * status and timestamp with defaults, and hands the nested data object to SituationData.fromJson.
 * getData later returns that object.
 */
package com.lorvivel.resources.situation;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressiveSituationData extends BaseResponseData {
    private String status;
    private long timestamp;
    private SituationData data;

    public ProgressiveSituationData(Object originalResponseObject) {
        super(originalResponseObject);
    }

    public static ProgressiveSituationData fromJson(Object progressiveSituationObject){
        ProgressiveSituationData progressiveSituationData = new ProgressiveSituationData(progressiveSituationObject);
        if(progressiveSituationObject!=null) {
            try {
                JSONObject progSituationObject = new JSONObject(progressiveSituationObject.toString());
                progressiveSituationData.status = progSituationObject.has("status") ? progSituationObject.getString("status") : "";
                progressiveSituationData.timestamp = progSituationObject.has("timestamp") ? progSituationObject.getLong("timestamp") : 0;
                // getJSONObject throws when data is absent or not an object. The catch then leaves
                // data null while status and timestamp keep the values already read, so getData
                // callers must handle null.
                progressiveSituationData.data = SituationData.fromJson(progSituationObject.getJSONObject("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return progressiveSituationData;
    }

    public SituationData getData(){
        return data;
    }
}
