package com.lorvivel.wtf;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.lorvivel.command.ApiRequest2;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.ApiConfig;

import org.json.JSONObject;

/**
 * GET v1/users/@bearer, the user details, in the 003 form (context, userId, method, body). The
 * server finds the user by the bearer token, so userId is the request's tag. Its answer is
 * delivered to future, which UserDetailsFetcher waits on.
 */
public class UserDetailsRequest extends ApiRequest2 {

    final Context context;
    final RequestFuture<JSONObject> future;

    public UserDetailsRequest(Context context, String userId, int method, JSONObject body) {
        this(context, userId, method, body, RequestFuture.<JSONObject>newFuture());
    }

    private UserDetailsRequest(Context context, String userId, int method, JSONObject body, RequestFuture<JSONObject> future) {
        super(UserSession.getInstance(context), method, ApiConfig.baseUrl + "v1/users/@bearer", body, future, future);
        setTag(userId);
        this.context = context;
        this.future = future;
    }
}
