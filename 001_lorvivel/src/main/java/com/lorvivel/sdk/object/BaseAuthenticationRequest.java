/*
 * Stores the settings of an authentication request: app id and secret, an external id, a metadata
 * map and an authentication type. Callers fill it through setters, and subclasses reach the
 * protected fields directly.
 */
package com.lorvivel.sdk.object;

import java.util.HashMap;

public class BaseAuthenticationRequest {
    /*
    * This enum defines an enum used by the SDK clients
    * to define the type of authentication.
    */
    public enum AuthenticationType {
        FullAuthenticationUi,LightAuthenticationUi,AnonymousAuthenticationUi
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    protected String mAppId;
    protected String mAppSecret;
    /**
     * This field has a getter but no setter here, so only subclasses or code in the same package
     * can assign it; until then getType returns null.
     */
    protected com.lorvivel.sdk.object.BaseAuthenticationRequest.AuthenticationType mType;

    public AuthenticationType getType() {
        return mType;
    }
    protected String mExternalId;
    protected HashMap<String, String> mMetaData;

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String externalId) {
        mExternalId = externalId;
    }

    /**
     * Keeps the given map itself and replaces any earlier map instead of merging entries; passing
     * null clears it.
     */
    public void addMetadata(HashMap<String,String> metaData) {
        mMetaData = metaData;
    }

    public HashMap<String,String> getMetaData() {
        return mMetaData;
    }
}
