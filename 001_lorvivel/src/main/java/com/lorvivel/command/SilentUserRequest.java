package com.lorvivel.command;

import com.android.volley.DefaultRetryPolicy;

/**
 * Creates (or finds) the anonymous user of this device for the app. The answer is parsed by
 * VerificationListener: the push code, the user's lorvivel id and, when the server answers at
 * once, the tokens.
 */
public final class SilentUserRequest extends ApiRequest<DeviceRegistrationBody>
{
	private DeviceRegistrationBody deviceRegistration;

	public SilentUserRequest(RequestParams params, DeviceRegistrationBody deviceRegistration)
	{
		super(params.appendPath("api/v1.1/users/silent"));
		this.deviceRegistration = deviceRegistration;
	}

	/**
	 * Sent only once, like the other user creation requests.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(getBody(deviceRegistration)).
				withSuccessListener(new VerificationListener(config.listener, config.requestData)).
				withErrorListener(new SilentErrorListener(config.listener, config.requestData)).
				withRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)).
				build();
	}
}
