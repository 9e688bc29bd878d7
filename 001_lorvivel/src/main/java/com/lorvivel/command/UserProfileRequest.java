package com.lorvivel.command;

/**
 * Posts the sign-up details (phone, name, phone node) to the users endpoint, without caching; the
 * reply is handled as a login response.
 */
public final class UserProfileRequest extends ApiRequest<PhoneNameBody>
{
	private PhoneNameBody body;

	public UserProfileRequest(RequestParams params, PhoneNameBody body)
	{
		super(params.appendPath("api/v1/users"));
		this.body = body;
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(getBody(body)).
				withoutCache().
				withSuccessListener(new AuthenticationResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
