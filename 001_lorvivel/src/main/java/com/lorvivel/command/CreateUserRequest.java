package com.lorvivel.command;

import com.android.volley.DefaultRetryPolicy;

public final class CreateUserRequest extends ApiRequest<UserRegistrationBody>
{
	private UserRegistrationBody userRequest;
	
	public CreateUserRequest(RequestParams params, UserRegistrationBody userRequest)
	{
		super(params.appendPath("api/v1.1/users"));
		this.userRequest = userRequest;
	}

	/**
	 * The request is sent only once, because a retry count of -1 makes Volley never retry. Success
	 * requires status 200, 201 or 204.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(getBody(userRequest)).
				withSuccessListener(new AccountResponseHandler(config.listener, config.requestData)).
				withErrorListener(new SilentErrorListener(config.listener, config.requestData)). 
				withRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)).
				build();
	}
}
