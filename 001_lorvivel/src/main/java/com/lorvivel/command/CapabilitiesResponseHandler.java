package com.lorvivel.command;

/**
 * Forwards parsed capabilities on 200, 201 or 204. Other statuses report an error with the request
 * data.
 */
public final class CapabilitiesResponseHandler extends BaseResponseHandler
{
	public CapabilitiesResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	@Override
	public final void onResponse(Object response)
	{
		CapabilitiesResponse result = CapabilitiesResponse.parse(response);
		if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
		{
			notifySuccess(result);
		}
		else
		{
			notifyError("Error fetching user details");
		}
	}
}
