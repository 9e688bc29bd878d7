package com.lorvivel.command;

import com.lorvivel.resources.situation.ProgressiveSituationData;

/**
 * Parses the data from the Situation batch API request
 */
public final class SituationResponseHandler extends BaseResponseHandler
{
	public SituationResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	@Override
	public final void onResponse(Object response)
	{
		// Only the inner data payload is delivered, not the wrapper that holds the status. A
		// non-success status reports a fixed message.
		ProgressiveSituationData result = ProgressiveSituationData.fromJson(response);
		if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
		{
			notifySuccess(result.getData());
		}
		else
		{
			notifyError("Error fetching user details");
		}
	}
}
