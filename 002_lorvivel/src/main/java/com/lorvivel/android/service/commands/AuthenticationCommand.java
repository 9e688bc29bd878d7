/*
 * Sends a phone-based sign-in request and turns the server's answer into broadcasts inside the
 * app. A command is built either from an Intent's phone extras or from JSON, and both paths fill
 * the same PhonePayload that execute2 sends. The request is enqueued on a Handler. Its callback
 * logs the outcome and then calls handleAuthResponse or handleAuthError. Those two methods store
 * the user's settings when the login state is Normal, and otherwise broadcast the next step or the
 * failure, each limited to this app's package.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.LoginState;
import com.lorvivel.networkproxy.data.response.LoginResponse;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.AuthenticationRequest2;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.PhonePayload;
import com.lorvivel.core.RequestParams;
import com.lorvivel.core.ResultCallback2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationCommand extends Command {
	/**
	 * Phone identity sent with the request; it stays null when the Intent carries neither the
	 * token extra nor the phone-number extra.
	 */
	PhonePayload authData;

	/**
	 * The identifying-token extra takes priority: with a token, the payload holds both token and
	 * phone number, and with only a phone number it uses the one-argument PhonePayload
	 * constructor.
	 */
	public AuthenticationCommand(final Service service, final Intent intent) {
		super(service, intent);
		if ( !TextUtils.isEmpty(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"))) {
			authData = new PhonePayload(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"),
					intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
		} else if ( !TextUtils.isEmpty(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"))) {
			authData = new PhonePayload(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
		}
	}

	public AuthenticationCommand(Service service, final JSONObject json) {
		super(service, json);
		authData = PhonePayload.fromJson(json);
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void execute2() {
		// Handler() with no arguments binds to the calling thread's Looper, so the calling thread
		// must have one; the request is built and enqueued later from that thread's queue, after
		// execute2 has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AuthenticationRequest2 request = new AuthenticationRequest2(new RequestParams(service, ApiConfig.API_BASE_URL, 1, new ResultCallback2() {
					@Override
					public void onResultSuccess(BaseResponseData data, Object params) {
						// Logs the endpoint with a success flag before dispatching, so a failure
						// in the handler cannot stop the log entry.
						FileLogger.getInstance(service).logRequest("api/v1/authentications", 1, true);
						handleAuthResponse(data);
					}

					@Override
					public void onResultError(String errorDescription, Object params) {
						FileLogger.getInstance(service).logRequest("api/v1/authentications", 1, false);
						handleAuthError(errorDescription);
					}
				}), authData);
				request.enqueue();
			}
		});
	}

	@Override
	public void cancel() {
	}

	@Override
	public boolean isQueueable() {
		return true;
	}

	@Override
	protected void fillJson(JSONObject json) throws JSONException {
		json.put("phone", authData.getPhone());
		json.put("identifyingToken", authData.getIdentifyingToken());
	}

	/**
	 * Dispatches on loginState: Normal saves the user's data and broadcasts completion,
	 * IdentifyPhone broadcasts the identifying token, and PhoneConfirmation broadcasts the
	 * confirmation token; any other state sends nothing.
	 */
	protected void handleAuthResponse(BaseResponseData data) {
		// Callers must pass a LoginResponse; any other type throws ClassCastException
		// here.
		LoginResponse response = (LoginResponse)data;
		if (response.loginState == LoginState.Normal) {
			String dt = response.createdAt;
			String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
			SimpleDateFormat df;
			// The Z pattern letter expects an offset such as +0200, not a literal Z. Both the
			// suffix and the letter are dropped, and the time is then read in UTC.
			if(dt.endsWith("Z")) {
				dt = dt.substring(0, dt.length() - 1);
				pattern = pattern.substring(0, pattern.length() - 1);
				df = new SimpleDateFormat(pattern);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
			} else {
				df = new SimpleDateFormat(pattern);
			}
			// If parsing fails, date stays null and the stored creation date is left as it was,
			// while email, name, token and id are still saved below.
			Date date = null;
			try {
				date = df.parse(dt);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (date != null) {
				settings.setUserCreatedDate(date.getTime());
				date.getTime();
			}
			settings.setUserEmail(response.email);
			settings.setUserName(response.name);
			settings.setAccessToken(response.accessToken);
			settings.setUserId(response.lorvivelId);
			// setPackage limits delivery to receivers in this app, and the extra marks the sign-in
			// as the native phone flow.
			Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE");
			intent.putExtra(Consts.EXTRA_AUTHENTICATED_WITH, "native");
			intent.setPackage(service.getPackageName());
			service.sendBroadcast(intent);
		} else {
			if (response.loginState == LoginState.IdentifyPhone) {
				Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
				intent.putExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN", response.identifyingToken);
				intent.setPackage(service.getPackageName());
				service.sendBroadcast(intent);
			} else {
				if (response.loginState == LoginState.PhoneConfirmation) {
					Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
					intent.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", response.phoneConfirmationToken);
					intent.setPackage(service.getPackageName());
					service.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Every failure sends the same action; the human-readable error is attached only when it is
	 * non-empty, so receivers must handle a missing extra.
	 */
	protected void handleAuthError(String error) {
		Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED");
		if (!TextUtils.isEmpty(error)) {
			intent.putExtra("com.lorvivel.android.EXTRA_HUMAN_ERROR", error);
		}
		intent.setPackage(service.getPackageName());
		service.sendBroadcast(intent);
	}
}
