/*
 * Confirms a phone number by sending the user's request code together with the confirmation token
 * from the Intent. It extends AuthenticationCommand to reuse its Intent constructor and its
 * response and error handlers, so a successful reply goes through the same login-state dispatch
 * and broadcasts.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.AuthCodePayload;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.PhoneConfirmationRequest;
import com.lorvivel.core.RequestParams;
import com.lorvivel.core.ResultCallback2;

public class PhoneConfirmationCommand extends AuthenticationCommand {

	private AuthCodePayload requestData;
	private String phoneConfirmationToken;

	public PhoneConfirmationCommand(Service service, Intent intent) {
		super(service, intent);
		// The payload pairs the request-code extra with the flag from NetworkUtils.isWeaveApp for
		// this service.
		requestData = new AuthCodePayload(intent.getStringExtra("com.lorvivel.android.EXTRA_REQUEST_CODE"), NetworkUtils.isWeaveApp(service));
		phoneConfirmationToken = intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN");
	}

	@Override
	public void execute2() {
		// Unlike the parent, the request is built and enqueued directly on the calling thread,
		// with no Handler post; the logged path keeps its %s placeholder as written.
		final PhoneConfirmationRequest phoneConfirmationRequest = new PhoneConfirmationRequest(new RequestParams(service, ApiConfig.API_BASE_URL, 1, new ResultCallback2() {
			@Override
			public void onResultSuccess(BaseResponseData data, Object params) {
				FileLogger.getInstance(service).logRequest("api/v1/users/%s/phone_confirmations", 1, true);
				handleAuthResponse(data);
			}

			@Override
			public void onResultError(String errorDescription, Object params) {
				FileLogger.getInstance(service).logRequest("api/v1/users/%s/phone_confirmations", 1, false);
				handleAuthError(errorDescription);
			}
		}), requestData, phoneConfirmationToken);
		phoneConfirmationRequest.enqueue();
	}
}
