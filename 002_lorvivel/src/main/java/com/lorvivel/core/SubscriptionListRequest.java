/*
 * Requests subscriptions with pageSize=100 and hands the app id from params to the list handler,
 * which tags each item with it.
 */
package com.lorvivel.core;

public class SubscriptionListRequest extends TokenApiRequest {
    private String token;

    public SubscriptionListRequest(RequestParams params, String token) {
        super(params.appendPath("v1/subscriptions?pageSize=100"));
        this.token = token;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(params.context),
                params.method,
                params.url,
                null,
                NetworkUtils.isWeaveApp(params.context) ? token : resolveAccessToken(),
                new SubscriptionListResponseHandler(params.listener, params.tag, params.appId),
                new BaseErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
