package com.lorvivel.command;

public final class SubscriptionDetailsRequest extends TokenApiRequest
{
	private final String identifier;
	
	public SubscriptionDetailsRequest(RequestParams params, String subscriptionId, String identifier)
	{
		// SubscriptionResponseHandler builds the result from the response's "data" object. Parse
		// errors become error code 1. The token is resolved at build time.
		super(params.appendPath("v1/subscriptions/" + subscriptionId));
		this.identifier = identifier;
	}
	
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new SubscriptionResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
