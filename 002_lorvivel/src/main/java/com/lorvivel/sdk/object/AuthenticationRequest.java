package com.lorvivel.sdk.object;

import java.util.ArrayList;

/**
 * This class represents a permissions authentication request
 */
public class AuthenticationRequest {

    /**
     * The permissions list is kept as the same reference the caller passed, not a copy.
     */
    private ArrayList<Permission> mPermissions;
    private String mAppId;
    private String mAppSecret;
    private String mPhone;
    private AuthenticationType mType;

    /**
     * Selects which authentication UI is shown to the user.
     */
    public static enum AuthenticationType {
        FullAuthenticationUi,
        LightAuthenticationUi
    }

    /**
     * Every field stays null until set. The type can only be given through the two-argument
     * constructor.
     */
    public AuthenticationRequest(){}

    /**
     * Construct permissions AuthenticationRequest
     * @param permissions The required permissions
     */
    public AuthenticationRequest(ArrayList<Permission> permissions)
    {
        // The type stays null with this constructor, and no setter exists for it.
        mPermissions = permissions;
    }

    /**
     * Construct permissions AuthenticationRequest
     * @param permissions The required permissions
     * @param type The type of the UI presented to the user
     */
    public AuthenticationRequest(ArrayList<Permission> permissions, AuthenticationType type) {
        this.mPermissions = permissions;
        this.mType = type;
    }

    /**
     * Get the required permissions
     * @return permissions
     */
    public ArrayList<Permission> getPermissions() {
        return mPermissions;
    }

    /**
     * Set the required permissions
     * @param permissions The required permissions
     */
    public void setPermissions(ArrayList<Permission> permissions) {
        this.mPermissions = permissions;
    }

    /**
     * Get the app's id
     * @return app's id
     */
    public String getAppId() {
        return mAppId;
    }

    /**
     * Set the app's id
     * @param mAppId The app's id
     */
    public void setAppId(String mAppId) {
        this.mAppId = mAppId;
    }

    /**
     * Get the app's secret
     * @return app's secret
     */
    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * Set the app's secret
     * @param mAppSecret The app's secret
     */
    public void setAppSecret(String mAppSecret) {
        this.mAppSecret = mAppSecret;
    }

    /**
     * Get the phone number
     * @return phone
     */
    public String getPhone() {
        return mPhone;
    }

    /**
     * Set the phone
     * @param mPhone The phone number
     */
    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    /**
     * Get the Ui type
     * @return The Ui type
     */
    public AuthenticationType getType() {
        // Returns null unless the two-argument constructor was used.
        return mType;
    }
}
