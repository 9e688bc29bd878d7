package com.lorvivel.command;

import com.lorvivel.resources.insights.DailySummaryData;

import org.json.JSONException;
import org.json.JSONObject;

public final class DailySummaryResponseHandler extends BaseResponseHandler
{
	public DailySummaryResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	/**
	 * Re-parses the text form of the response, so any response whose string is a JSON object is
	 * accepted. Malformed JSON reports a fixed message.
	 */
	@Override
	public final void onResponse(Object response)
	{
		try
		{
			DailySummaryData result = DailySummaryData.fromJson(new JSONObject(response.toString()));
			if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
			{
				notifySuccess(result);
			}
			else
			{
				notifyError("Error fetching daily summary");
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			notifyError("Error fetching daily summary");
		}
	}
}
