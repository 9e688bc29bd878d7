package com.lorvivel.command;

public final class SubscriptionListRequest extends TokenApiRequest
{
	private String identifier;
	
	public SubscriptionListRequest(RequestParams params, String accessToken)
	{
		super(params.appendPath("v1/subscriptions?pageSize=100"));
		identifier = accessToken;
	}

	/**
	 * The handler receives config.accessToken as its appId and copies it onto every subscription.
	 * The page size is fixed at 100 in the query string.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new SubscriptionListResponseHandler(config.listener, config.requestData, config.accessToken)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
