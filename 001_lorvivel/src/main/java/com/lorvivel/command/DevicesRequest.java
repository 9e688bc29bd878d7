package com.lorvivel.command;

public final class DevicesRequest extends TokenApiRequest
{
	public DevicesRequest(RequestParams params)
	{
		super(params.appendPath("v1/devices"));
	}

	/**
	 * The access token is looked up each time the request is built, so a token stored after
	 * construction is still used.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new DevicesResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
