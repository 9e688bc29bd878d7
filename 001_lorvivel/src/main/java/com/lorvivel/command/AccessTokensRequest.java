package com.lorvivel.command;

public final class AccessTokensRequest extends TokenApiRequest
{
	public AccessTokensRequest(RequestParams params)
	{
		super(params.appendPath("v1/access_tokens"));
	}

	/**
	 * The token is resolved at build time. BaseResponseHandler passes the base response data on
	 * for 200, 201 or 204.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new BaseResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
