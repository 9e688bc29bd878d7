/*
 * Shared base for the login screens. It holds the host they report to and the Mode values the host
 * switches between. It also has helpers that start LorvivelService with command 1 to send a phone
 * number, or build a command-2 intent for the caller to start. setHost must be called before any
 * method that reads host, such as getScreenName or loadAppIcon.
 */
package com.lorvivel.dashboard.fragment.login;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.dashboard.activity.LoginHost;
import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.NetworkUtils;

public abstract class BaseLoginFragment extends Fragment {

    protected LoginHost host;

    public void setHost(LoginHost host) {
        this.host = host;
    }

    public enum Mode {
        Init,
        Welcome,
        LoginPhone,
        CreateAccount,
        ConfirmPhone,
        SDKPermissionsScreen,
        SDKSuccess,
        SDKChangePhone
    }
    public void onAuthFailure(Intent intent){
        setLoading(false);
    }

    public abstract void setLoading(boolean isLoading);

    public abstract boolean onBackPressed2();

    protected void sendPhoneNumber(String phoneNumber) {
        Intent service = new Intent(getActivity(), LorvivelService.class);
        service.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phoneNumber);
        service.putExtra("com.lorvivel.android.EXTRA_COMMAND", 1);
        getActivity().startService(service);
    }

    /**
     * A null or empty number clears loading and returns null, so callers only need to stop.
     * Otherwise the intent carries command 2 and the number but is not started here.
     */
    protected Intent buildLoginIntent(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            setLoading(false);
            return null;
        }
        Intent service = new Intent(getActivity(), LorvivelService.class);
        service.putExtra("com.lorvivel.android.EXTRA_COMMAND", 2);
        service.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phoneNumber);
        return service;

    }

    /**
     * Does nothing by default; subclasses override it with their submit flow.
     */
    protected void onSubmit() {

    }

    /**
     * Only LoginPhone counts as sign-in; every other mode, including CreateAccount and
     * SDKPermissionsScreen, reports the sign-up screen name.
     */
    protected String getScreenName() {
        return host.getMode() == Mode.LoginPhone ?
                "Sign in Screen" : "Sign up Screen";
    }

    /**
     * Call only after the view exists and the host holds app data; the icon is loaded from that
     * data's image URL.
     */
    public void loadAppIcon(){
        CircleImageView appIcon = (CircleImageView)getView().findViewById(R.id.app_icon);
        NetworkUtils.loadImageUrl(appIcon, host.getAppData().mImageUrl);
    }

}
