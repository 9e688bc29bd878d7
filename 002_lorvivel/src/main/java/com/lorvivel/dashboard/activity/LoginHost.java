/*
 * Contract the login fragments call on their hosting screen to report error codes, share the
 * authorized app data, approve permissions, switch or read the mode, submit login and read the
 * phone number.
 */
package com.lorvivel.dashboard.activity;

import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

public interface LoginHost {
    void setErrorCode(int errorCode);
    void setAppData(AuthorizedAppData data);
    AuthorizedAppData getAppData();
    void approvePermissions(ArrayList<Permission> permissions);
    boolean switchMode(BaseLoginFragment.Mode mode);
    BaseLoginFragment.Mode getMode();
    void submitLogin();
    String getPhoneNumber();
}
