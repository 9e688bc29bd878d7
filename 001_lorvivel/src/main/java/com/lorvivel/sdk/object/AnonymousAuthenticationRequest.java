package com.lorvivel.sdk.object;

/**
 * Request of the anonymous authentication: the push (instance id) token the server answers to,
 * and optionally the external id (setExternalId).
 */
public class AnonymousAuthenticationRequest extends BaseAuthenticationRequest {
    private String mInstanceIdToken;

    public AnonymousAuthenticationRequest(String instanceIdToken) {
        mInstanceIdToken = instanceIdToken;
        mType = AuthenticationType.AnonymousAuthenticationUi;
    }

    public String getInstanceIdToken() {
        return mInstanceIdToken;
    }
}
