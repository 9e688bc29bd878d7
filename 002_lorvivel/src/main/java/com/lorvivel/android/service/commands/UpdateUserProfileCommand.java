/*
 * Sends the user's phone number, name and device details to the server as a profile update. It
 * reuses the response and error handling it inherits from AuthenticationCommand. Both constructors
 * build a NodeSubscriptionPayload and attach fresh device info from NetworkUtils, and fillJson
 * writes phone, name and device back out for a later rebuild.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.NodeSubscriptionPayload;
import com.lorvivel.core.RequestParams;
import com.lorvivel.core.ResultCallback2;
import com.lorvivel.core.UserUpdateRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserProfileCommand extends AuthenticationCommand {
	NodeSubscriptionPayload userInfo;

	public UpdateUserProfileCommand(Service service, Intent extras) {
		super(service, extras);
		userInfo = new NodeSubscriptionPayload(extras.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"),extras.getStringExtra("com.lorvivel.android.EXTRA_NAME"));
		userInfo.setNode(NetworkUtils.createDeviceInfo(service));
	}
	
	/**
	 * The device info is taken again at restore time and replaces whatever node the payload was
	 * read with, so a rebuilt command sends the current device details.
	 */
	public UpdateUserProfileCommand(Service service, JSONObject extras) {
		super(service,extras);
		userInfo = NodeSubscriptionPayload.fromJson(extras);
		userInfo.setNode(NetworkUtils.createDeviceInfo(service));
	}
	
	
	
	@Override
	public void execute2() {
		// new Handler() binds to the Looper of the thread calling execute2. The request is built
		// and enqueued on that thread after the current message, and the constructor throws if
		// that thread has no Looper.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				new UserUpdateRequest(new RequestParams(service, ApiConfig.BASE_URL, Method.POST,
						new ResultCallback2() {
							@Override
							public void onResultSuccess(BaseResponseData baseSdkResponseData, Object tag) {
								FileLogger.getInstance(service).logRequest("api/v1/users", Method.POST, true);
								// Success and failure go to the handlers inherited from
								// AuthenticationCommand rather than to handling of this class's
								// own.
								handleAuthResponse(baseSdkResponseData);
							}

							@Override
							public void onResultError(String errorMessage, Object tag) {
								FileLogger.getInstance(service).logRequest("api/v1/users", Method.POST, false);
								handleAuthError(errorMessage);
							}
						}), userInfo).enqueue();
			}
		});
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
	public boolean isQueueable() {
		return true;
	}


	@Override
	public void cancel() {
		
	}

	@Override
	protected void fillJson(JSONObject jsonObject) throws JSONException {
		// Parent keys are written first, so any parent key named phone or name is replaced here.
		// An empty phone or name is left out, while phoneNode is always written.
		super.fillJson(jsonObject);
		if(!TextUtils.isEmpty(userInfo.getPhone()))
			jsonObject.put("phone",userInfo.getPhone());
		if(!TextUtils.isEmpty(userInfo.getName()))
			jsonObject.put("name",userInfo.getName());
		jsonObject.put("phoneNode",userInfo.getNode());
		
	}
}
