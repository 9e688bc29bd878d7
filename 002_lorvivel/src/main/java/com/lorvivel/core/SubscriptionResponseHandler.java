/*
 * Wraps the data object of a reply as an AppSubscription and reports success; invalid JSON reports
 * error code 1, and a missing data key passes null to AppSubscription.
 */
package com.lorvivel.core;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.standalonesdk.util.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionResponseHandler extends BaseResponseHandler {
    public SubscriptionResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }

    @Override
    public void onResponse(Object response) {
        try {

            JSONObject payload = new JSONObject(response.toString()).optJSONObject("data");

            AppSubscription item = new AppSubscription(payload);
            notifySuccess(item);
        } catch (JSONException e) {
            e.printStackTrace();
            notifyError(SDKUtils.errorCodeToString(1));
        }
    }
}
