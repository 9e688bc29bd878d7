/*
 * Turns a reply's items array into AppSubscription objects tagged with the stored app id and
 * delivers them inside a SubscriptionsResponse built from the same raw reply.
 */
package com.lorvivel.core;

import com.lorvivel.networkproxy.data.response.SubscriptionsResponse;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionListResponseHandler extends BaseResponseHandler {
    private String appId;

    public SubscriptionListResponseHandler(ResultCallback2 listener, Object tag, String appId) {
        super(listener, tag);
        this.appId = appId;
    }

    @Override
    public void onResponse(Object response) {
        try {
            // A missing items array gives an empty list rather than an error; only text that is
            // not a JSON object reaches the error path.
            JSONArray jsonArray = new JSONObject(response.toString()).optJSONArray("items");
            ArrayList<AppSubscription> items = new ArrayList<AppSubscription>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject gives null for an element that is not an object, and that null
                    // is passed on to AppSubscription.
                    AppSubscription item = new AppSubscription(appId, jsonArray.optJSONObject(i));
                    items.add(item);
                }
            }
            SubscriptionsResponse subscriptionsResponse = new SubscriptionsResponse(response);
            subscriptionsResponse.setSubscriptions(items);
            notifySuccess(subscriptionsResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            notifyError(SDKUtils.errorCodeToString(1));
        }
    }
}
