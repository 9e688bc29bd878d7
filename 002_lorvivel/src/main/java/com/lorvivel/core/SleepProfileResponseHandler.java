/*
 * Parses the reply text as a JSON object into SleepProfileData, reporting it on a 200, 201 or 204
 * status and the fixed message Error fetching sleep profile on any other status or on invalid
 * JSON.
 */
package com.lorvivel.core;

import com.lorvivel.resources.insights.SleepProfileData;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepProfileResponseHandler extends BaseResponseHandler {
    public SleepProfileResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }

    @Override
    public void onResponse(Object response) {
        try {
            SleepProfileData data = SleepProfileData.fromJson(new JSONObject(response.toString()));
            if (isSuccessCode(data.getStatusCode())) {
                notifySuccess(data);
            } else {
                notifyError("Error fetching sleep profile");
            }
        } catch (JSONException e) {
            // Invalid JSON is reported with the same fixed sleep-profile message.
            e.printStackTrace();
            notifyError("Error fetching sleep profile");
        }
    }
}
