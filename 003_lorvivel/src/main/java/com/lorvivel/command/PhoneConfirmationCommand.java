/*
 * Sends the phone confirmation code and reuses LoginCommand's handling of the answer. The
 * constructor reads the request code and confirmation token from the intent and pairs the code
 * with this device's identifier. executeOnline sends them and passes success to
 * handleLoginResponse and errors to handleLoginError. A confirmation can therefore end in stored
 * tokens or in another authentication step.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;
import com.lorvivel.android.utils.Logger.Type;
import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Sends the phone confirmation request.
 * @param extra String: com.lorvivel.android.EXTRA_REQUEST_CODE
 * @param extra String: com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN
 */
public class PhoneConfirmationCommand extends LoginCommand {
    private String confirmationToken;
    private PhoneConfirmation confirmation;

    public PhoneConfirmationCommand(Context appContext, Intent params) {
	// The parent constructor also runs, so phone credentials are read from the same intent even
	// though this request does not send them.
	super(appContext, params);
	confirmation = new PhoneConfirmation(params
		.getStringExtra("com.lorvivel.android.EXTRA_REQUEST_CODE"), DeviceUtils
		.getDeviceIdentifier(appContext));
	confirmationToken = params
		.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN");
    }

    @Override
    public void executeOnline() {

	// Unlike LoginCommand, the request is executed directly on the calling thread rather than
	// posted through a Handler.
	PhoneConfirmationRequest httpRequest = new PhoneConfirmationRequest(
		new ResponseHandler(appContext, ApiUrls.baseUrl,
			1, new RequestCallback() {

		    @Override
		    public void onResultSuccess(BaseResponseData response, Object passThrough) {
			Logger.log(appContext, Level.INFO,
				Category.COMMAND, Type.CALLBACK,
				"PhoneConfirmationCommand", "executeOnline()",
				"SUCCESS");
			handleLoginResponse(response);
		    }

		    @Override
		    public void onResultError(String humanReadableError, Object passThrough) {
			Logger.log(appContext, Level.ERROR,
				Category.COMMAND, Type.CALLBACK,
				"PhoneConfirmationCommand", "executeOnline()",
				"FAILED: " + humanReadableError);
			handleLoginError(humanReadableError);
		    }

		}), confirmation, confirmationToken);

	httpRequest.execute();

    }
}
