/*
 * Holds behaviour shared by the login screens: building CommandService intents, with command 1 for
 * a phone number and command 2 for a verification pin, and tracking a busy state through the
 * abstract setBusy. Mode and app data are read from session when it is non-null and from host
 * otherwise. One of the two must therefore be set before getScreenName or loadAppIcon runs.
 */
package com.lorvivel.dashboard.fragment.login;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.LoginController;
import com.lorvivel.dashboard.activity.LoginHost;

public abstract class BaseLoginFragment extends Fragment {

    public static enum Mode {
        Init,
        Welcome,
        LoginPhone,
        CreateAccount,
        ConfirmPhone,
        SDKPermissionsScreen,
        SDKSuccess,
        SDKChangePhone,
    }

    public LoginController session;

    public void handleIntent(final Intent commandIntent) {
        // The base handling only clears the busy state.
        setBusy(false);
    }

    public boolean isPhoneFlow() { return false; }

    /**
     * Starts the service at once, unlike buildCommandIntent, which only returns an intent; the
     * fragment must be attached so getActivity() is non-null.
     */
    public final void sendPhoneNumber(final String phoneNumber) {
        Intent sendIntent = new Intent(getActivity(), CommandService.class);
        sendIntent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phoneNumber);
        sendIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 1);
        getActivity().startService(sendIntent);
    }

    /**
     * An empty or null pin clears the busy state and returns null, so callers must check the
     * result before starting the service. The pin travels under the EXTRA_PHONE_NUMBER key with
     * command 2.
     */
    public final Intent buildCommandIntent(final String verificationPin) {
        if (TextUtils.isEmpty(verificationPin)) {
            setBusy(false);
            return null;
        }
        Intent sendIntent = new Intent(getActivity(), CommandService.class);
        sendIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 2);
        sendIntent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", verificationPin);
        return sendIntent;
    }

    public abstract void setBusy(final boolean busy);

    protected void resetState() {
    }

    public final String getScreenName() {
        final String screenName;
        // Only LoginPhone yields the sign-in name; every other mode, for example CreateAccount, is
        // reported as the sign-up screen.
        if ((session != null ? session.getMode() : host.getMode()) == Mode.LoginPhone) {
            screenName = "Sign in Screen";
        } else {
            screenName = "Sign up Screen";
        }
        return screenName;
    }

    public void loadAppIcon() {

        // Needs the fragment's view to exist already, since the logo is looked up inside it.
        final CircleImageView loginLogo = (CircleImageView) this.getView().findViewById(R.id.app_icon);
        final String imageUrl = session != null ? session.getAuthorizedApp().mImageUrl : host.getAppData().mImageUrl;
        NetworkUtils.loadImageUrl(loginLogo, imageUrl);
    }

    // The login screens of this package (002) reach their activity through a LoginHost, not a LoginController.
    protected LoginHost host;

    public void setHost(LoginHost host) {
        this.host = host;
    }

    // The 002 screens' name for setBusy.
    public void setLoading(boolean isLoading) {
        setBusy(isLoading);
    }
}
