package com.lorvivel.command;

public final class UserRequest extends TokenApiRequest
{
	public UserRequest(RequestParams params)
	{
		super(params.appendPath("v1/users/@bearer"));
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new UserDetailsResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
