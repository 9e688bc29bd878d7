package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends LoginCommand to reuse handleLoginResponse and the parent's fillJson output.
 */
public final class SignUpCommand extends LoginCommand {
    private PhoneNameBody signUpInfo;

    public SignUpCommand(final Context context, final JSONObject jsonObject) {
        super(context, jsonObject);
        // optString returns "" for a missing key, which fillJson then skips.
        signUpInfo = new PhoneNameBody(jsonObject.optString("phone"),
                jsonObject.optString("name"));

        Node2 newNode = new Node2();
        newNode.setFromJson(jsonObject);
        signUpInfo.phoneNode = newNode;

        // In both constructors phoneNode ends up describing the current device.
        signUpInfo.phoneNode = NetworkUtils.buildDeviceInfo(this.context);
    }

    public SignUpCommand(final Context context, final Intent intent) {
        super(context, intent);
        // getStringExtra returns null for a missing extra. fillJson skips null and empty values.
        signUpInfo = new PhoneNameBody(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"),
                intent.getStringExtra("com.lorvivel.android.EXTRA_NAME"));

        signUpInfo.phoneNode = NetworkUtils.buildDeviceInfo(this.context);
    }

    @Override
    public final boolean runsOnline() {
        return true;
    }

    @Override
    public final boolean runsOffline() {
        return false;
    }

    @Override
    public final void executeOnline2() {
        final UserProfileRequest request = new UserProfileRequest(
                new RequestParams(
                        context,
                        LorvivelEndpoints.getAuthUrl(context),
                        Request.Method.POST,
                        null),
                signUpInfo);

        final JSONObject result = request.execute();

        // Login state is updated only on a successful response. A failure is logged and nothing
        // else happens here.
        if (result != null && isSuccessResponse(result)) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SignUpCommand",
                    "executeOnline()",
                    "SUCCESS");
            handleLoginResponse(LoginResponseData.parse(result));
        } else {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SignUpCommand",
                    "executeOnline()",
                    "FAILED");
            context.sendBroadcast(new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED"));
        }
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final void executeOffline() {
    }

    @Override
    protected final void fillJson(final JSONObject jsonObject) throws JSONException {
        super.fillJson(jsonObject);
        if (!TextUtils.isEmpty(signUpInfo.phone)) {
            jsonObject.put("phone", signUpInfo.phone);
        }

        if (!TextUtils.isEmpty(signUpInfo.name)) {
            jsonObject.put("name", signUpInfo.name);
        }
        // Written unconditionally. JSONObject.put with a null value removes the key instead of
        // storing null.
        jsonObject.put("phoneNode", signUpInfo.phoneNode);
    }
}
