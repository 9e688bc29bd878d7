/*
 * Creates a subscription by sending the SubscriptionRequest's JSON to v1/subscriptions with the
 * token chosen by resolveAccessToken and caching off.
 */
package com.lorvivel.core;

import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.standalonesdk.R;

public class SubscribeRequest extends TokenApiRequest {
    private final SubscriptionRequest subscription;

    public SubscribeRequest(RequestParams params, SubscriptionRequest subscription) {
        super(params.appendPath("v1/subscriptions"));
        this.subscription = subscription;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        // subscription must be non-null; the error listener also receives the localized
        // lorvivel_sdk_subscriptions_identifier_exists string, read from the context's resources
        // when the request is built.
        LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(params.context),
                params.method,
                params.url,
                subscription.toJson(),
                resolveAccessToken(),
                new SubscriptionResponseHandler(params.listener, params.tag),
                new SubscriptionErrorListener(params.listener, params.tag, params.context.getString(R.string.lorvivel_sdk_subscriptions_identifier_exists)));
        request.setShouldCache(false);
        return request;
    }
}
