package com.lorvivel.command;

import com.android.volley.Response;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.net.HttpURLConnection;

/**
 * A base implementation for a volley {@link Response.Listener} that parses the
 * webservice response to a {@link BaseResponseData}, then returns the object
 * to the caller, using the request callback.
 */
public class BaseResponseHandler implements Response.Listener
{
	protected RequestCallback callback;
	protected Object data;

	public BaseResponseHandler(RequestCallback requestListener, Object requestData)
	{
		this.callback = requestListener;
		this.data = requestData;
	}
	
	/**
	 * Both a parse exception and a non-success status end in error code 1.
	 */
	public void onResponse(Object response)
	{
		try
		{
			BaseResponseData result = new BaseResponseData(response);
			if(isSuccessStatus(result.getStatusCode()))
			{
				notifySuccess(result);
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		notifyError(SDKUtils.errorCodeToString(1));
	}
	
	/**
	 * Only 200, 201 and 204 count as success. Other 2xx codes, such as 202, are treated as
	 * failures.
	 */
	public static boolean isSuccessStatus(int status)
	{
		return status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED ||
				status == HttpURLConnection.HTTP_NO_CONTENT;
	}
	
	/**
	 * With no callback the result is dropped. The stored request data is echoed back so the caller
	 * can match the result to its request.
	 */
	public final void notifySuccess(BaseResponseData baseResponseData)
	{
		if(callback == null)
		{
			return;
		}
		
		callback.onResultSuccess(baseResponseData, data);
	}
	
	public final void notifyError(String error)
	{
		if(callback == null)
		{
			return;
		}
		
		callback.onResultError(error, data);
	}
	
	/**
	 * Sends the given data instead of the stored request data.
	 */
	protected final void notifyErrorWithData(String error, Object data)
	{
		if(callback == null)
		{
			return;
		}
		
		callback.onResultError(error, data);
	}
}
