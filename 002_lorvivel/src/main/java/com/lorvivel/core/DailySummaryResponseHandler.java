/*
 * Parses the reply text as a JSON object into DailySummaryData and reports it on a 200, 201 or 204
 * status; other statuses and unparseable JSON both report the same fixed message.
 */
package com.lorvivel.core;

import com.lorvivel.resources.insights.DailySummaryData;

import org.json.JSONException;
import org.json.JSONObject;

public class DailySummaryResponseHandler extends BaseResponseHandler {
    public DailySummaryResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The reply is parsed from its toString form, so it works whether it arrives as a
            // String or as a JSONObject.
            DailySummaryData data = DailySummaryData.fromJson(new JSONObject(response.toString()));
            if (isSuccessCode(data.getStatusCode())) {
                notifySuccess(data);
            } else {
                notifyError("Error fetching daily summary");
            }
        } catch (JSONException e) {
            // Invalid JSON is reported with the same fixed daily-summary message.
            e.printStackTrace();
            notifyError("Error fetching daily summary");
        }
    }
}
