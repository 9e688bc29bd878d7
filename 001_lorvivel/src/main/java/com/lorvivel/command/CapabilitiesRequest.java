package com.lorvivel.command;

public final class CapabilitiesRequest extends TokenApiRequest
{
	/**
	 * The page size is fixed at 100 in the query string. No further pages are requested here.
	 */
	public CapabilitiesRequest(RequestParams params)
	{
		super(params.appendPath("v1/capabilities?pageSize=100"));
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new CapabilitiesResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
