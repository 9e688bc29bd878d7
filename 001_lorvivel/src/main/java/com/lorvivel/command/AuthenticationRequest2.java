package com.lorvivel.command;

public final class AuthenticationRequest2 extends ApiRequest<PhoneBody>
{
	private PhoneBody authData;

	public AuthenticationRequest2(RequestParams params, PhoneBody authData)
	{
		super(params.appendPath("api/v1/authentications"));
		this.authData = authData;
	}

	/**
	 * No access token is attached, because this extends ApiRequest directly. Errors go to
	 * ApiErrorListener and success to AuthenticationResponseHandler.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(getBody(authData)).
				withSuccessListener(new AuthenticationResponseHandler(config.listener, config.requestData)).
				withErrorListener(new ApiErrorListener(config.listener, config.requestData)).
				build();
	}
}
