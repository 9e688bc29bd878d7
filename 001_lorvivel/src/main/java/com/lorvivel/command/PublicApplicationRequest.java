package com.lorvivel.command;

public final class PublicApplicationRequest extends TokenApiRequest
{
	/**
	 * Caching is disabled. PermissionsResponseHandler fails the request unless the response lists
	 * at least one platform.
	 */
	public PublicApplicationRequest(RequestParams params, String applicationId)
	{
		super(params.appendPath("api/applications/" + applicationId + "/public"));
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withSuccessListener(new PermissionsResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				withUserData(config.requestData).
				withoutCache().
				withTag(tag).
				build();
	}
}
