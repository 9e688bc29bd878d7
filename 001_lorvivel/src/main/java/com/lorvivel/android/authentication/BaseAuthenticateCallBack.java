package com.lorvivel.android.authentication;

/**
 * What every authentication callback of the client gets when the authentication cannot be done:
 * the error code (SDKUtils.errorCodeToString gives its text).
 */
public interface BaseAuthenticateCallBack {
    void onFailure(int errorCode);
}
