/*
 * Sends a sign-up request built from a phone number, a name and the device's phone node. It reuses
 * LoginCommand's response and error handling, so a successful sign-up is processed like a login.
 * The command needs the network, is never retried and can be saved to JSON through writeExtras.
 */
package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpCommand extends LoginCommand {

	/**
	 * Holds phone, name and phone node; the phone node is always taken from DeviceUtils at
	 * construction, not from the Intent or the JSON.
	 */
	private SignUpData signUpData;

	public SignUpCommand(Context context, Intent intent) {
		super(context, intent);
		signUpData = new SignUpData(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"),
				intent.getStringExtra("com.lorvivel.android.EXTRA_NAME"));

		String phoneNode = DeviceUtils.getPhoneNode(this.appContext);
		signUpData.setPhoneNode(phoneNode);
	}

	public SignUpCommand(Context context, JSONObject json) {
		super(context, json);
		signUpData = SignUpData.fromJson(json);
		// Replaces whatever phone node SignUpData.fromJson produced with the current device's
		// value.
		String phoneNode = DeviceUtils.getPhoneNode(this.appContext);
		signUpData.setPhoneNode(phoneNode);
	}

	@Override
	public void executeOnline2() {
		// new Handler() binds to the calling thread's Looper, which that thread must have; the
		// request is posted to run later on that thread.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				new SignUpRequest(new RequestConfig(appContext, ApiConfig.API_BASE_ADDRESS,
						Request.Method.POST, new ResultListener() {

							@Override
							public void onResultSuccess(BaseResponseData result, Object tag) {
								Logger.log(appContext, Logger.Level.INFO,
										Logger.Category.COMMAND,
										Logger.Type.CALLBACK, "SignUpCommand",
										"executeOnline()", "SUCCESS");
								handleLoginResponse(result);
							}

							@Override
							public void onResultError(String error, Object tag) {
								Logger.log(appContext, Logger.Level.ERROR,
										Logger.Category.COMMAND,
										Logger.Type.CALLBACK, "SignUpCommand",
										"executeOnline()", "FAILED: " + error);
								handleLoginError(error);
							}
						}), signUpData).execute();
			}
		});
	}

	@Override
	public boolean requiresNetwork() {
		return true;
	}

	@Override
	public boolean isRetryable() {
		return false;
	}

	@Override
	public void onExecuted() {
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	protected void writeExtras(JSONObject json) throws JSONException {
		super.writeExtras(json);
		// Empty or null phone and name are left out of the JSON, while the phone node is written
		// unconditionally after them.
		if (!TextUtils.isEmpty(this.signUpData.getPhone())) {
			json.put("phone", this.signUpData.getPhone());
		}

		if (!TextUtils.isEmpty(this.signUpData.getName())) {
			json.put("name", this.signUpData.getName());
		}
		json.put("phoneNode", this.signUpData.getPhoneNode());
	}
}
