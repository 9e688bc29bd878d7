/*
 * Fetches one subscription by id from v1/subscriptions/<id> with no body and caching off;
 * SubscriptionResponseHandler wraps the reply as an AppSubscription.
 */
package com.lorvivel.core;

public class SubscriptionDetailsRequest extends TokenApiRequest {
    private final String token;

    public SubscriptionDetailsRequest(RequestParams params, String subscriptionId, String token) {
        super(params.appendPath("v1/subscriptions/" + subscriptionId));
        this.token = token;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(params.context),
                params.method,
                params.url,
                null,
                resolveAccessToken(),
                new SubscriptionResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
