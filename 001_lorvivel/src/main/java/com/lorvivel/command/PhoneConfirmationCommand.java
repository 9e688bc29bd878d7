/*
 * Sends the phone confirmation code and its token to the auth endpoint, and handles the answer
 * exactly as a login. The intent constructor first lets LoginCommand read the phone extras, then
 * takes the request code and the confirmation token. Success goes through the inherited
 * handleLoginResponse; a null or non-success reply broadcasts ACTION_AUTHENTICATION_FAILED. Only
 * the intent constructor exists, and persistence uses LoginCommand's fillJson.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;

import org.json.JSONObject;

public final class PhoneConfirmationCommand extends LoginCommand {

    private AuthorizationTokenBody confirmationRequest;
    private String confirmationToken;

    public PhoneConfirmationCommand(Context context, Intent intent) {
        super(context, intent);

        // isCompanionApp is evaluated once here, and its result is fixed into the request body.
        confirmationRequest =
                new AuthorizationTokenBody(intent.getStringExtra("com.lorvivel.android.EXTRA_REQUEST_CODE"), NetworkUtils.isCompanionApp(context));
        confirmationToken = intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN");
    }

    @Override
    public final void executeOnline2() {
        PhoneConfirmationV1Request op = new PhoneConfirmationV1Request(new RequestParams(context,
                LorvivelEndpoints.getAuthUrl(context), Request.Method.POST, null),
                confirmationRequest, confirmationToken);
        JSONObject data = op.execute();

        if (data != null && isSuccessResponse(data)) {
            Logger.logMessage(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "PhoneConfirmationCommand",
                    "executeOnline()", "SUCCESS");
            handleLoginResponse(LoginResponseData.parse(data));
        } else {
            Logger.logMessage(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "PhoneConfirmationCommand",
                    "executeOnline()", "FAILED");
            context.sendBroadcast(new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED"));
        }
    }
}
