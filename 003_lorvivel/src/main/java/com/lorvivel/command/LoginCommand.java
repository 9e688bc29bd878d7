/*
 * Sends a phone login request and turns the answer into stored tokens or into one of several
 * authentication broadcasts. The constructors take the phone credentials from intent extras or
 * from the saved JSON, and writeExtras writes them back, so the command can be stored and rebuilt.
 * executeOnline posts the request through a Handler and routes success to handleLoginResponse and
 * errors to handleLoginError. handleLoginResponse branches on the login state. Normal stores the
 * tokens and ids, while IdentifyPhone and PhoneConfirmation each broadcast the token the next step
 * needs.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.LoginState;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;
import com.lorvivel.android.utils.Logger.Type;
import com.lorvivel.networkproxy.data.response.LoginResponse;
import com.lorvivel.sdk.object.BaseResponseData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the login request; this command is persistent.
 * @param extra String: com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN
 * @param extra String: com.lorvivel.android.EXTRA_PHONE_NUMBER
 */
public class LoginCommand extends ServiceCommand {
    /**
     * Null when the intent carries neither a non-empty token nor a non-empty phone number.
     */
    private PhoneCredentials credentials;

    public LoginCommand(Context appContext, Intent params) {
	super(appContext, params);
	// init phone number and token
	if (!TextUtils.isEmpty(params
		.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"))) {
	    this.credentials = new PhoneCredentials(params
		    .getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"), params
		    .getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
	} else if (!TextUtils.isEmpty(params
		.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"))) {
	    this.credentials = new PhoneCredentials(params
		    .getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
	}
    }

    public LoginCommand(Context appContext, JSONObject params) {
	super(appContext, params);
	this.credentials = PhoneCredentials.fromJson(params);
    }

    @Override
    protected void writeExtras(JSONObject jsonObject) throws JSONException {
	jsonObject.put("phone", credentials.getPhone());
	jsonObject.put("identifyingToken", credentials.getIdentifyingToken());
    }

    @Override
    public void onExecuted() {
	// Nothing to clean up
    }

    @Override
    public void executeOnline() {
	// new Handler() binds to the calling thread's Looper, so executeOnline must be called on a
	// thread that has one. The request is built and executed later on that same thread.
	new Handler().post(new Runnable() {
	    @Override
	    public void run() {
		ResponseHandler callback = new ResponseHandler(
			appContext, ApiUrls.baseUrl,
			1, new RequestCallback() {

			    @Override
			    public void onResultSuccess(
				    BaseResponseData response,
				    Object passThrough) {
				Logger.log(appContext, Level.INFO,
					Category.COMMAND, Type.CALLBACK,
					"LoginCommand", "executeOnline()",
					"SUCCESS");
				handleLoginResponse(response);
			    }

			    @Override
			    public void onResultError(
				    String humanReadableError,
				    Object passThrough) {
				Logger.log(appContext, Level.ERROR,
					Category.COMMAND, Type.CALLBACK,
					"LoginCommand", "executeOnline()",
					"FAILED: " + humanReadableError);
				handleLoginError(humanReadableError);
			    }
			});

		LoginRequest httpRequest = new LoginRequest(
			callback, credentials);
		httpRequest.execute();

	    }
	});

    }

    /**
     * Handles the state returned by the login request.
     */
    protected void handleLoginResponse(BaseResponseData response) {
	LoginResponse loginResponse = (LoginResponse) response;
	// Any state other than the three handled here stores nothing and sends no broadcast.
	if (loginResponse.state == LoginState.Normal) {
	    String expirationDateText = loginResponse.expirationDate;
	    SimpleDateFormat sdf = new SimpleDateFormat(
		    "yyyy-MM-dd'T'HH:mm:ssZ");
	    // The pattern letter Z expects a numeric offset such as +0200, not a literal "Z". The
	    // trailing "Z" is stripped and the pattern drops its Z, and the time is parsed in UTC.
	    if (expirationDateText.endsWith("Z")) {
		expirationDateText = expirationDateText.substring(0,
			expirationDateText.length() - 1);
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ".substring(
			0, "yyyy-MM-dd'T'HH:mm:ssZ".length() - 1));
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    }
	    // If parsing fails, the error is printed and the stored expiration keeps its old value,
	    // while tokens and ids are still saved.
	    Date expiration = null;
	    try {
		expiration = sdf.parse(expirationDateText);
	    } catch (ParseException e) {
		e.printStackTrace();
	    }

	    if (expiration != null) {
		settings.setTokenExpiration(expiration.getTime());
		expiration.getTime();
	    }
	    // Tokens and ids are all written before the broadcast, so a receiver reading settings sees
	    // the new values.
	    settings.setRefreshToken(loginResponse.refreshToken);
	    settings.setAccessToken(loginResponse.accessToken);
	    settings.setUserId(loginResponse.userId);
	    settings.setLorvivelId(loginResponse.lorvivelId);
	    Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE");
	    intent.putExtra(Consts.extraTypeKey, "native");
	    appContext.sendBroadcast(intent);
	} else if (loginResponse.state == LoginState.IdentifyPhone) {
	    Intent phoneIdentificationIntent = new Intent(
		    "com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
	    // The response's identifying token is handed on in the same extra that the Intent
	    // constructor reads first, so a follow-up LoginCommand can carry it.
	    phoneIdentificationIntent.putExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN",
		    loginResponse.identifyingToken);
	    appContext.sendBroadcast(phoneIdentificationIntent);
	} else if (loginResponse.state == LoginState.PhoneConfirmation) {
	    Intent phoneConfirmationIntent = new Intent(
		    "com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
	    phoneConfirmationIntent
		    .putExtra(
			    "com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN",
			    loginResponse.confirmationToken);
	    appContext.sendBroadcast(phoneConfirmationIntent);
	}
    }

    /**
     * Broadcasts that the authentication failed.
     */
    protected void handleLoginError(String message) {
	Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED");
	// A null or empty message is left out, so receivers must treat the human-error extra as
	// optional.
	if (!TextUtils.isEmpty(message)) {
	    intent.putExtra("com.lorvivel.android.EXTRA_HUMAN_ERROR", message);
	}
	appContext.sendBroadcast(intent);
    }

    @Override
    public boolean isRetryable() {
	return false;
    }

    @Override
    public boolean isPersistent() {
	return true;
    }

    @Override
    public boolean requiresNetwork() {
	return true;
    }
}
