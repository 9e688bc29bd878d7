/*
 * Parses the response into VerificationResponseData and reports success with it only when
 * isSuccessStatus accepts its status code. Otherwise the caller gets the fixed text "Unexpected
 * error".
 */
package com.lorvivel.command;

public final class VerificationListener extends BaseResponseHandler {
	public VerificationListener(RequestCallback requestCallback, Object requestData) {
		super(requestCallback, requestData);
	}

	@Override
	public void onResponse(Object response) {
		VerificationResponseData verificationResponse = VerificationResponseData.parse(response);
		if (isSuccessStatus(verificationResponse.getStatusCode())) {
			notifySuccess(verificationResponse);
		} else {
			notifyError("Unexpected error");
		}
	}
}
