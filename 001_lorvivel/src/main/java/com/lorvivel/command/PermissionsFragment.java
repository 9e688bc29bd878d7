/*
 * Shows the permissions an app requests and lets the user approve them. onViewCreated reads the
 * app id and phone number from the arguments, sets busy and requests the app's metadata.
 * PermissionsCallback stores the result in the session and calls showPermissions. That method
 * fills the list backing the adapter with a preview of at most three entries and a "+N more"
 * button that expands to the full list. Approval sets the permissions on the session when
 * EventBroadcasts.hasActiveSession is true; otherwise it clears the session or restarts through
 * resetState.
 */
package com.lorvivel.command;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public final class PermissionsFragment extends BaseLoginFragment {
    String appId;
    /**
     * The adapter holds this same list, so every change to it is followed by notifyDataSetChanged
     * to refresh the view.
     */
    ArrayList<Permission> permissions = new ArrayList();
    private PermissionAdapter adapter;
    private View approveLayout;
    private ProgressBar progressBar;
    private TextView moreButton;
    private String phoneNumber;

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A themed clone of the inflater applies R.style.LorvivelTheme to this layout whatever the
        // host activity's theme is.
        return layoutInflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.LorvivelTheme)).inflate(R.layout.lorvivel_sdk_permissions_fragment, null);
    }

    @Override
    public final void onViewCreated(final View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.progressBar = (ProgressBar) view.findViewById(R.id.permissions_progress);
        this.moreButton = (TextView) view.findViewById(R.id.open_more_permissions);
        this.approveLayout = view.findViewById(R.id.approve_layout);
        ListView listView = (ListView) view.findViewById(R.id.permissions_list);
        this.adapter = new PermissionAdapter(getContext(), R.layout.lorvivel_sdk_permission_description_item, this.permissions);
        listView.setAdapter(this.adapter);
        // Expanding replaces the three-entry preview with the session's full permission list and
        // hides the button. It reads the app data PermissionsCallback stored, so it depends on
        // that success path having run.
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PermissionsFragment.this.moreButton.setVisibility(View.GONE);
                PermissionsFragment.this.permissions.clear();
                PermissionsFragment.this.adapter.notifyDataSetChanged();
                PermissionsFragment.this.permissions.addAll(PermissionsFragment.this.session.getAuthorizedApp().mPermissions);
                PermissionsFragment.this.adapter.notifyDataSetChanged();
                SharedInstance.getInstance();
                PermissionsFragment.this.getActivity();
            }
        });
        // getArguments must be non-null here. Either value may be absent, and a missing phone
        // number changes what approval does when there is no active session.
        this.appId = getArguments().getString("com.lorvivel.android.EXTRA_APP_ID");
        this.phoneNumber = getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");
        ((TextView) view.findViewById(R.id.authentication_main_button)).setText(getContext().getString(R.string.lorvivel_sdk_permissions_approve));
        setBusy(true);
        new PublicApplicationRequest(new RequestParams(getActivity(), LorvivelEndpoints.getAuthUrl(getContext()), 0, new PermissionsCallback(this)), this.appId).enqueue();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A click on the approve area disables it to block repeat taps. This is where it becomes
        // usable again after returning to the screen.
        this.approveLayout.setEnabled(true);
    }

    /**
     * Called by PermissionsCallback after the app data is in the session. Approval sends arrayList;
     * the callback passes the app's full permission list, so it is approved in full whether or not
     * the list was expanded.
     */
    public final void showPermissions(final ArrayList<Permission> arrayList) {
        loadAppIcon();
        ((TextView) getView().findViewById(R.id.fragment_present_message_spitter_message_title_view)).setText(this.session.getAuthorizedApp().mName + " " + getString(R.string.lorvivel_sdk_permissions_be_able_to));
        this.approveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PermissionsFragment.this.approveLayout.setEnabled(false);
                if (EventBroadcasts.hasActiveSession(PermissionsFragment.this.getActivity())) {
                    PermissionsFragment.this.setBusy(true);
                    PermissionsFragment.this.session.setPermissions(arrayList);
                } else if (TextUtils.isEmpty(PermissionsFragment.this.phoneNumber)) {
                    PermissionsFragment.this.session.clearState();
                } else {
                    PermissionsFragment.this.resetState();
                }
            }
        });
        // The preview is rebuilt from an empty list, so calling this again does not append
        // duplicate entries.
        if (!this.permissions.isEmpty()) {
            this.permissions.clear();
            this.adapter.notifyDataSetChanged();
        }
        // The list is refilled only while the expand button has not been hidden.
        if (this.moreButton.getVisibility() == 0) {
            ArrayList arrayList2 = this.session.getAuthorizedApp().mPermissions;
            if (arrayList2 == null || arrayList2.isEmpty()) {
                this.moreButton.setVisibility(View.GONE);
            } else if (arrayList2.size() > 3) {
                for (int i = 0; i < 3; i++) {
                    ((ArrayList) this.permissions).add(arrayList2.get(i));
                }
                TextView textView = this.moreButton;
                StringBuilder stringBuilder = new StringBuilder("+");
                stringBuilder.append(arrayList2.size() - 3);
                stringBuilder.append(" ");
                stringBuilder.append(getString(R.string.lorvivel_sdk_permissions_more));
                textView.setText(stringBuilder.toString());
            } else {
                this.permissions.addAll(arrayList2);
                this.moreButton.setVisibility(View.GONE);
            }
        }
        this.adapter.notifyDataSetChanged();
        SharedInstance.getInstance();
        getContext();
    }

    @Override
    protected final void resetState() {
        Intent buildCommandIntent = buildCommandIntent(this.phoneNumber);
        // When the base class's buildCommandIntent returns null, nothing is done.
        if (buildCommandIntent != null) {
            // Account creation mode starts the command intent directly, after checking the
            // activity. Permissions-screen and phone-login modes send the phone number again, or
            // clear the session state when there is none. Any other mode does nothing.
            if (this.session.getMode() == Mode.CreateAccount) {
                SharedInstance.getInstance();
                getActivity();
                getScreenName();
                SharedInstance.getInstance();
                getActivity();
                if (getActivity() != null) {
                    getActivity().startService(buildCommandIntent);
                }
            } else if (this.session.getMode() == Mode.SDKPermissionsScreen || this.session.getMode() == Mode.LoginPhone) {
                if (TextUtils.isEmpty(this.phoneNumber)) {
                    this.session.clearState();
                    return;
                }
                setBusy(true);
                SharedInstance.getInstance();
                getActivity();
                getScreenName();
                SharedInstance.getInstance();
                getActivity();
                sendPhoneNumber(this.phoneNumber);
            }
        }
    }

    @Override
    public final void handleIntent(Intent intent) {
        // getAction must be non-null. A failure in permissions-screen mode switches to account
        // creation and retries through resetState, skipping both the base handler and the reset
        // below.
        if (intent.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED")) {
            if (this.session.getMode() == Mode.SDKPermissionsScreen) {
                this.session.switchMode(Mode.CreateAccount);
                SharedInstance.getInstance();
                getActivity();
                resetState();
                return;
            }
        }
        // Every other intent, and a failure in any other mode, goes to the base handler. The
        // session then returns to permissions-screen mode and its state is cleared.
        super.handleIntent(intent);
        this.session.switchMode(Mode.SDKPermissionsScreen);
        this.session.clearState();
    }

    @Override
    public final boolean isPhoneFlow() {
        return false;
    }

    @Override
    public final void setBusy(boolean z) {
        this.progressBar.setVisibility(z ? View.VISIBLE : View.GONE);
    }
}
