package com.lorvivel.resources.authentication;

import com.lorvivel.android.authentication.BaseAuthenticateCallBack;

/**
 * Callback of the phone based authentication (authenticate(AuthenticationRequest, ...)).
 */
public interface AuthenticateCallback extends BaseAuthenticateCallBack {
    void onSuccess(AuthenticateData data);
}
