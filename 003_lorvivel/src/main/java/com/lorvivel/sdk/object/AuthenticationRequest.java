/*
 * Carries the permissions list and phone for an authentication request. The type field mType is
 * inherited from BaseAuthenticationRequest and set here only by the two-argument constructor.
 */
package com.lorvivel.sdk.object;

import java.util.ArrayList;

public class AuthenticationRequest extends BaseAuthenticationRequest{

    private ArrayList<Permission> mPermissions;
    private String mPhone;

    public AuthenticationRequest() {
    }

    public AuthenticationRequest(ArrayList<Permission> permissions) {
        mPermissions = permissions;
    }

    public AuthenticationRequest(ArrayList<Permission> permissions, BaseAuthenticationRequest.AuthenticationType type) {
        mPermissions = permissions;
        mType = type;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller are seen here.
     */
    public void setPermissions(ArrayList<Permission> permissions) {
        mPermissions = permissions;
    }

    public ArrayList<Permission> getPermissions() {
        return mPermissions;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }
}
