/*
 * Declares what a login controller offers: clearing state, switching and reading the mode, setting
 * the result status and permissions, and holding the authorized app.
 */
package com.lorvivel.command;

import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

public interface LoginController {

    void clearState();

    public boolean switchMode(BaseLoginFragment.Mode mode);

    void setStatus(int resultCode);

    void setPermissions(final ArrayList<Permission> permissions);

    AuthorizedAppData getAuthorizedApp();

    void setAuthorizedApp(AuthorizedAppData app);

    BaseLoginFragment.Mode getMode();
}
