/*
 * Passes the raw response object to ApiResponse.parse. A "failure" status in any letter case goes
 * to notifyErrorWithData with the first error's message and data, and every other status is
 * reported as success.
 */
package com.lorvivel.command;

public final class SubscriptionResponseListener extends BaseResponseHandler {
	public SubscriptionResponseListener(RequestCallback requestCallback, Object requestData) {
		super(requestCallback, requestData);
	}

	@Override
	public void onResponse(Object response) {

		ApiResponse apiResponse = ApiResponse.parse(response);

		if ("failure".equalsIgnoreCase(apiResponse.status)) {
			notifyErrorWithData(apiResponse.errors.get(0).message, apiResponse.errors.get(0).data);
		} else {
			notifySuccess(apiResponse);
		}
	}

}
