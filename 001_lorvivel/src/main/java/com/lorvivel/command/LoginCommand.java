/*
 * Runs the login request and turns its answer into session state or a broadcast for the next
 * authentication step. The phone identity comes from intent extras or from restored JSON, and
 * executeOnline2 sends it with AuthenticationRequest2. A successful reply is parsed into
 * LoginResponseData and passed to handleLoginResponse. For the Normal state that method stores
 * login time, email, name, access token and id in the shared session and broadcasts completion;
 * for the two phone states it broadcasts the matching token. A null or non-success reply
 * broadcasts ACTION_AUTHENTICATION_FAILED. PhoneConfirmationCommand reuses handleLoginResponse.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.LoginState;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCommand extends ServiceCommand {

    /**
     * Null when the intent carries neither a token nor a phone extra; otherwise built from token
     * and phone, or from the phone alone.
     */
    private PhoneBody phoneIdentity;

    public LoginCommand(Context context, Intent intent) {
        super(context, intent);

        // The identifying token takes precedence: with a token the body carries both token and
        // phone, without one only the phone, and with neither the field stays null.
        if (!TextUtils.isEmpty(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"))) {
            phoneIdentity = new PhoneBody(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"),
                    intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
        } else if (!TextUtils.isEmpty(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"))) {
            phoneIdentity =
                    new PhoneBody(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
        }
    }
    public LoginCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);

        // Key presence picks the constructor: an "identifyingToken" key selects the two-argument
        // form, otherwise only "phone" is used; missing values are read with optString's defaults.
        phoneIdentity = (restoredCommandJson == null ? null :
                (restoredCommandJson.has("identifyingToken") ?
                new PhoneBody(restoredCommandJson.optString("identifyingToken"), restoredCommandJson
                        .optString("phone")) :
                new PhoneBody(restoredCommandJson.optString("phone"))));
    }

    @Override
    public void executeOnline2() {
        AuthenticationRequest2 op = new AuthenticationRequest2(new RequestParams(context, LorvivelEndpoints.getAuthUrl(context),
                Request.Method.POST, null), phoneIdentity);
        JSONObject result = op.execute();

        // Both checks are needed: null means no reply came back, and isSuccessResponse rejects
        // replies whose status_code or status does not mark success.
        if ((result != null) && isSuccessResponse(result)) {
            LoginResponseData loginResponseData = LoginResponseData.parse(result);
            Logger.logMessage(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "LoginCommand",
                    "executeOnline()", "SUCCESS");
            handleLoginResponse(loginResponseData);

        } else {
            Logger.logMessage(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "LoginCommand",
                    "executeOnline()", "FAILED");
            context.sendBroadcast(new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED"));
        }
    }

    /**
     * Callers pass the result of LoginResponseData.parse, which the cast relies on. Login states
     * other than Normal, IdentifyPhone and PhoneConfirmation send no broadcast at all.
     */
    protected final void handleLoginResponse(BaseResponseData response) {
        LoginResponseData loginResponse = (LoginResponseData) response;

        if (loginResponse.loginState == LoginState.Normal) {
            String dateString = loginResponse.createdAt;
            SimpleDateFormat dateFormat;
            // A trailing "Z" is stripped and the pattern is cut to its first 21 characters,
            // "yyyy-MM-dd'T'HH:mm:ss", and the time is parsed in UTC.
            if (dateString.endsWith("Z")) {
                dateString = dateString.substring(0, dateString.length() - 1);
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ".substring(0, 21));
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            }
            // If parsing throws, the current device time is used instead, so an unparseable
            // createdAt still yields a stored login time.
            Date date = null;
            try {
                date = dateFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date();
            }
            // The session is written before the completion broadcast, so receivers that read it
            // see the new token, email and id.
            session.setLoginTime(date.getTime());
            date.getTime();
            session.setUserEmail(loginResponse.email);
            session.setUserName(loginResponse.name);
            session.setAccessToken(loginResponse.accessToken);
            session.setLorvivelId(loginResponse.lorvivelId);

            Intent toBroadcast = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE");
            toBroadcast.putExtra(Consts.extraTypeKey, "native");
            context.sendBroadcast(toBroadcast);
        } else if (loginResponse.loginState == LoginState.IdentifyPhone) {
            Intent toBroadcast = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
            toBroadcast.putExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN", loginResponse.identifyingToken);
            context.sendBroadcast(toBroadcast);
        } else if (loginResponse.loginState == LoginState.PhoneConfirmation) {
            Intent toBroadcast = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
            toBroadcast.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", loginResponse.phoneConfirmationToken);
            context.sendBroadcast(toBroadcast);
        }
    }

    @Override
    public boolean runsOnline() {
        return true;
    }

    @Override
    public boolean runsOffline() {
        return false;
    }

    @Override
    public void executeOffline() {
        // do nothing
    }

    @Override
    public boolean requiresAuthentication() {
        // Login reports that it requires authentication, while the version, event and
        // push-registration commands here report false.
        return true;
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        // Writes the same two keys the JSON constructor reads back, so a persisted login restores
        // its phone and token.
        json.put("phone", phoneIdentity.phone);
        json.put("identifyingToken", phoneIdentity.identifyingToken);
    }
}
