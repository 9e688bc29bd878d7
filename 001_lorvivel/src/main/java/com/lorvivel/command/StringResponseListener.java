/*
 * Parses the response text into an ApiResponse. A "failure" status in any letter case goes to
 * notifyError with the first error's message, and any other status goes to notifySuccess.
 */
package com.lorvivel.command;

public final class StringResponseListener extends BaseResponseHandler {

	public StringResponseListener(RequestCallback requestCallback, Object requestData) {
		super(requestCallback, requestData);
	}

	@Override
	public void onResponse(Object response) {
		ApiResponse apiResponse = ApiResponse.parse(response.toString());

		if ("failure".equalsIgnoreCase(apiResponse.status)) {
			// A failure must carry at least one error, because get(0) is read.
			notifyError(apiResponse.errors.get(0).message);
		} else {
			notifySuccess(apiResponse);
		}
	}
}
