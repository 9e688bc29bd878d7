package com.lorvivel.command;

public final class PhoneRequest extends TokenApiRequest
{
	public PhoneRequest(RequestParams params)
	{
		super(params.appendPath("v1/users/@bearer/phone"));
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new UserPhoneResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
