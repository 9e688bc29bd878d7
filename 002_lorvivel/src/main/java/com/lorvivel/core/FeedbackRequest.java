/*
 * Sends an approved or rejected verdict for one event to api/events/<eventId>/feedbacks, using a
 * JSON body built once in the constructor.
 */
package com.lorvivel.core;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest extends ApiRequest {
    private JSONObject payload = new JSONObject();

    public FeedbackRequest(RequestParams params, String eventId, boolean approved) {
        super(params.appendPath("api/events/" + eventId + "/feedbacks"));
        try {
            // Integer division turns milliseconds into whole seconds, e.g. 5999 ms becomes 5.
            this.payload.put("timestamp", System.currentTimeMillis() / 1000);
            this.payload.put("feedback", approved ? "approved" : "rejected");
        } catch (JSONException e) {
            // A JSONException is only printed, leaving the payload with whatever keys were already
            // set.
            e.printStackTrace();
        }
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        return new LorvivelJsonRequest(params,
                payload,
                new BaseResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));

    }
}
