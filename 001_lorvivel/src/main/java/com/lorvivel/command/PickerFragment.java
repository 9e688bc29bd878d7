/*
 * Base for list pickers that show items in pickerList through an adapter a subclass provides.
 * onViewCreated reads the arguments: a default label value resolved through LabelTableHandler, a
 * cookie, a show-edit flag and an app id. It then calls loadItems, attaches the adapter and passes
 * the app id to setAppId. As a ListCallback it dismisses any progress dialog on save or error and
 * navigates back, recording in finished whether a save completed.
 */
package com.lorvivel.command;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public abstract class PickerFragment extends Fragment implements AdapterView.OnItemClickListener, ListCallback {
    protected int cookie;
    protected boolean finished = false;
    /**
     * Set only when a non-empty default value was passed. While it stays null, onNodeSaved
     * broadcasts a nodes update.
     */
    protected NamedLocation picker;
    protected ListView pickerList;
    protected ProgressBar progressBar;
    protected ProgressDialog progressDialog;
    protected RelativeLayout privacyLayout;
    protected TextView privacyText;
    protected PickerAdapter adapter;
    protected boolean showEdit;
    protected int selectionIndex;

    public abstract String getTitle();

    protected abstract void loadItems();

    public abstract void setAppId(String appId);

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.lorvivel_sdk_fragment_picker, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        this.pickerList = (ListView) view.findViewById(R.id.picker_list);
        this.progressBar = (ProgressBar) view.findViewById(R.id.pickers_progress);
        String string = getArguments().getString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE", null);
        if (!TextUtils.isEmpty(string)) {
            LabelTableHandler.Holder.getInstance();
            this.picker = LabelTableHandler.findByValue(getActivity(), string);
        }
        this.privacyLayout = (RelativeLayout) view.findViewById(R.id.privacy_layout);
        this.privacyText = (TextView) view.findViewById(R.id.privacy_text);
        this.cookie = getArguments().getInt("com.lorvivel.android.PICKERS_COOKIE", Consts.PickersCookie.None.ordinal());
        this.showEdit = getArguments().getBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", true);
        // loadItems runs before setAdapter, so a subclass must assign adapter there, or the list
        // is left without one.
        loadItems();
        this.pickerList.setAdapter(this.adapter);
        this.pickerList.setOnItemClickListener(this);
        String appId = getAppId();
        this.privacyLayout.setVisibility(TextUtils.isEmpty(appId) ? 8 : 0);
        setAppId(appId);
    }

    /**
     * Returns null when the argument is absent; getArguments itself must be non-null.
     */
    public final String getAppId() {
        return getArguments().getString("com.lorvivel.android.EXTRA_APP_ID", null);
    }

    @Override
    public void onNodesUpdated(ArrayList<Node2> arrayList) {
    }

    @Override
    public void onNodeSaved(Node2 node2, boolean z) {
        // An exception from dismiss is only printed, so the navigation below still happens.
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getActivity() != null) {
            // finished is set before onBackPressed, so code that checks isFinished during the back
            // navigation already sees the save as done.
            this.finished = true;
            getActivity().onBackPressed();
            // With no default picker, the rest of the app is told the nodes changed. If the node
            // is also null, an error toast is shown.
            if (this.picker == null) {
                getActivity().sendBroadcast(new Intent("com.lorvivel.android.ACTION_NODES_UPDATE"));
                if (node2 == null) {
                    Toast.makeText(getActivity(), "An error occurred, please try again", 1).show();
                }
            }
        }
    }

    @Override
    public final void onError() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An error always leaves finished false, whatever an earlier save set.
        this.finished = false;
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }
}
