/*
 * Shows which permissions an app asks for and lets the user approve them. Once the view exists, it
 * reads the app id and phone number from its arguments and requests the app's public info. A
 * successful reply is stored on the host and, if the package check passes, shown; a failed reply
 * sets error code 2. The list previews at most three entries, with an expander for the rest. An
 * authentication-failed broadcast in SDKPermissionsScreen mode turns the sign-in attempt into
 * account creation.
 */
package com.lorvivel.dashboard.fragment.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivel.networkproxy.data.response.AppInfoResponse;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.AnalyticsTracker;
import com.lorvivel.core.AppPublicInfoRequest;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.LorvivelHelper;
import com.lorvivel.core.PermissionListAdapter;
import com.lorvivel.core.RequestParams;
import com.lorvivel.core.ResultCallback2;

import java.util.ArrayList;

public class PermissionsFragment extends BaseLoginFragment {

    private ProgressBar progressBar;
    private TextView morePermissionsText;
    private View approveLayout;
    /**
     * Rows currently on screen. The adapter wraps this same list, so each change needs
     * notifyDataSetChanged. It is created in the constructor so it exists before onViewCreated
     * builds the adapter.
     */
    private ArrayList<Permission> permissions;
    private PermissionListAdapter adapter;

    private String appId;
    private String phoneNumber;

    public PermissionsFragment() {
        permissions = new ArrayList<>();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        final Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.LorvivelTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        // Inflates through a copy of the inflater themed with LorvivelTheme, so the layout takes
        // that theme whatever the activity's theme is.
        return localInflater.inflate(R.layout.lorvivel_sdk_permissions_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.permissions_progress);
        morePermissionsText = (TextView)view.findViewById(R.id.open_more_permissions);
        approveLayout = view.findViewById(R.id.approve_layout);
        ListView permissionsList = (ListView)view.findViewById(R.id.permissions_list);
        adapter = new PermissionListAdapter(getContext(),
                R.layout.lorvivel_sdk_permission_description_item,
                permissions);
        permissionsList.setAdapter(adapter);
        // Expanding replaces the preview with the app's full permission list and hides the
        // expander. It reads the host's app data, which the info request stores.
        morePermissionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePermissionsText.setVisibility(View.GONE);
                permissions.clear();
                adapter.notifyDataSetChanged();
                permissions.addAll(host.getAppData().mPermissions);
                adapter.notifyDataSetChanged();
                AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(), "Ab testings authentication", host.getPhoneNumber());
            }
        });

        // Both values are read before requestAuthorization: its success callback uses appId, and
        // the approve tap and onSubmit use phoneNumber.
        appId = getArguments().getString("com.lorvivel.android.EXTRA_APP_ID");
        phoneNumber = getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");
        TextView mainButton = (TextView) view.findViewById(R.id.authentication_main_button);
        mainButton.setText(getContext().getString(R.string.lorvivel_sdk_permissions_approve));
        requestAuthorization();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The approve tap disables this view; re-enabling it on resume allows another tap after
        // the user comes back to the screen.
        approveLayout.setEnabled(true);
    }

    private void requestAuthorization() {
        setLoading(true);
        AppPublicInfoRequest request = new AppPublicInfoRequest(new RequestParams(getActivity(), MapUrls.BASE_URL, 0, new ResultCallback2() {
            @Override
            public void onResultSuccess(BaseResponseData response, Object cookie) {
                // The reply can arrive after the fragment has been detached or its view destroyed;
                // such a reply is dropped.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                FileLogger.getInstance(getContext()).logRequest("api/applications/", 0, true);
                setLoading(false);

                AppInfoResponse info = (AppInfoResponse) response;
                // Stored on the host first, because showPermissions and the expander read the data
                // back from there.
                host.setAppData(new AuthorizedAppData(info.name, appId, info.imageUrl, info.getAndroidUrl(), info.getAndroidPackage(), info.permissions));

                // Passes when the running package equals the package registered for the app, or
                // when running as com.lorvivel.weave. Otherwise the log explains the mismatch and
                // the host gets error code 6.
                if (getActivity().getPackageName().equals(info.getAndroidUrl()) || "com.lorvivel.weave".equals(getActivity().getPackageName())){
                    // Passes the app's full permission list, so the approve click sends every
                    // requested permission whether or not the list was expanded.
                    showPermissions(host.getAppData().mPermissions);
                }
                else
                {
                    Log.e("Lorvivel", "Can't authenticate with Lorvivel since the current package name : '" +
                            getActivity().getPackageName() + "'" +
                            " does NOT match the package you've specified on the lorvivel dev site : '" +
                            info.getAndroidUrl() + "'." +
                            "    Go to https://dev.vendor.example/console/apps, to your application, and change " +
                            "'Application Package Name' under 'TECH INFO' to : \'" + getActivity().getPackageName() + "\'");

                    host.setErrorCode(6);
                }
            }

            @Override
            public void onResultError(String response, Object cookie) {
                // A failed request stores no app data and reports error code 2 when a host is set.
                FileLogger.getInstance(getContext()).logRequest("api/applications/", 0, false);
                setLoading(false);
                if (host != null) {
                    host.setErrorCode(2);
                }
            }
        }), appId);
        request.enqueue();
    }

    /**
     * The permissions argument is what the approve tap sends, while this.permissions is only the
     * on-screen preview.
     */
    public void showPermissions(final ArrayList<Permission> permissions) {
        loadAppIcon();
        final TextView textView = (TextView) getView().findViewById(R.id.fragment_present_message_spitter_message_title_view);
        textView.setText(host.getAppData().getName() + " " + getString(R.string.lorvivel_sdk_permissions_be_able_to));
        approveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a repeated tap cannot start a second approval; onResume
                // turns it back on.
                approveLayout.setEnabled(false);
                // Registered users approve directly. Otherwise, an empty phone number hands off to
                // the host's login flow, and a known number goes through onSubmit.
                if (LorvivelHelper.isRegistered(getActivity()))
                {
                    setLoading(true);
                    host.approvePermissions(permissions);
                }
                else if (TextUtils.isEmpty(phoneNumber))
                {
                    host.submitLogin();
                }
                else
                {
                    onSubmit();
                }
            }
        });
        // The preview is rebuilt each time, so any earlier rows are cleared first.
        if (!this.permissions.isEmpty()) {
            this.permissions.clear();
            adapter.notifyDataSetChanged();
        }
        if (morePermissionsText.getVisibility() == View.VISIBLE)
        {
            ArrayList<Permission> appPermissions = host.getAppData().mPermissions;
            if (appPermissions != null && !appPermissions.isEmpty())
            {
                // Up to three permissions are all shown and the expander is hidden. With more, the
                // first three are shown and the expander counts the rest: 5 permissions give three
                // rows and a label starting "+2".
                if (appPermissions.size() <= 3) {
                    this.permissions.addAll(appPermissions);
                    morePermissionsText.setVisibility(View.GONE);

                } else {
                    for (int i = 0; i < 3; i++)
                    {
                        this.permissions.add(appPermissions.get(i));
                    }
                    morePermissionsText.setText("+" + (appPermissions.size() - 3) + " " + getString(R.string.lorvivel_sdk_permissions_more));
                }
            }
            else
            {
                // No permissions at all, so there is nothing to expand.
                morePermissionsText.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
        AnalyticsTracker.getInstance().sendEvent(getContext(), "Welcome Flow", "SDK pre account flow", "User Viewed Permissions Screen");
    }

    protected void onSubmit() {
        // Ends here when the phone number is empty; buildCommandIntent has already cleared loading.
        Intent intent = buildCommandIntent(phoneNumber);
        if (intent == null){
            return;
        }
        // CreateAccount starts the command-2 intent, and only while attached to an activity.
        // SDKPermissionsScreen and LoginPhone send the number with command 1. Any other mode does
        // nothing.
        if (host.getMode() == Mode.CreateAccount) {
            AnalyticsTracker.getInstance().sendEvent(getActivity(), "Welcome Flow", getScreenName(), "Create Lorvivel Account");
            AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(), "Sign up with injected phone", "Authentication Version1");
            if (getActivity() != null)
            {
                getActivity().startService(intent);
            }
        } else if (host.getMode() == Mode.SDKPermissionsScreen || host.getMode() == Mode.LoginPhone) {
            if (TextUtils.isEmpty(phoneNumber)){
                host.submitLogin();
                return;
            }
            setLoading(true);
            AnalyticsTracker.getInstance().sendEvent(getActivity(), "Welcome Flow", getScreenName(), "Login With Phone");
            AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(), "Sign in with injected phone", "Authentication Version1");
            sendPhoneNumber(phoneNumber);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        // The action is compared case-insensitively and must be non-null.
        if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED"))
        {
            // A sign-in failure on the permissions screen switches the host to CreateAccount.
            // onSubmit then reruns and now takes the create-account branch with the same number.
            if (host.getMode() == Mode.SDKPermissionsScreen)
            {
                host.switchMode(Mode.CreateAccount);
                AnalyticsTracker.getInstance().sendAbTestEvent(
                        getActivity(),
                        "Injected phone change state from sign in to sign up since user doesn't exist",
                        host.getPhoneNumber());
                onSubmit();
                return;
            }
        }
        // Any other intent, and a failure in any other mode, goes to the base handling and then
        // restarts login through the host in SDKPermissionsScreen mode.
        super.handleIntent(intent);
        host.switchMode(Mode.SDKPermissionsScreen);
        host.submitLogin();
    }

    public boolean onBackPressed2() {
        return false;
    }

    @Override
    public void setBusy(boolean isLoading) {
        // Loading only toggles the progress bar here; the approve view keeps its own enabled
        // state.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

}
