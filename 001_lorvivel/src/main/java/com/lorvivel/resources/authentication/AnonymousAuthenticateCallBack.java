package com.lorvivel.resources.authentication;

import com.lorvivel.android.authentication.BaseAuthenticateCallBack;

/**
 * Callback of the anonymous authentication (authenticate(AnonymousAuthenticationRequest, ...)).
 */
public interface AnonymousAuthenticateCallBack extends BaseAuthenticateCallBack {
    void onSuccess(AnonymousAuthenticateData data);
}
