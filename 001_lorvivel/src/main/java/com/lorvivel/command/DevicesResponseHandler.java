package com.lorvivel.command;

import com.lorvivel.resources.device.DevicesResponseData;

/**
 * Passes device data on for 200, 201 or 204. Any other status reports a fixed error message.
 */
public final class DevicesResponseHandler extends BaseResponseHandler
{
	public DevicesResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	@Override
	public final void onResponse(Object response)
	{
		DevicesResponseData result = DevicesResponseData.fromJson(response);
		if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
		{
			notifySuccess(result);
		}
		else
		{
			notifyError("Error fetching devices");
		}
	}
}
