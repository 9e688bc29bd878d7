package com.lorvivel.command;

import com.lorvivel.sdk.object.BaseResponseData;

/**
 * A listener for received from request actions. 
 */
public interface RequestCallback
{
	/**
	 * Called when a request has return an successful response. 
	 * @param response the data returned by the network response. 
	 * @param requestData the data attached to the original request.
	 */
	void onResultSuccess(BaseResponseData response, Object requestData);
	
	/**
	 * Called when a request has returned an error. 
	 * @param error
	 * @param requestData the data attached to the original request.
	 */
	void onResultError(String error, Object requestData);
}
