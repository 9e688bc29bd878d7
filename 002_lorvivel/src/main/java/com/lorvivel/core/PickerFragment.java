/*
 * Base for list screens where the user picks or creates a node. onViewCreated binds the list and
 * progress bar and reads the arguments: the default label, the pickers cookie, the show-edit flag
 * and the app id. It then asks the subclass to build the adapter and fill the privacy text.
 * Subclasses report results through NodeCallback. onNodeSelected closes the picker with
 * onBackPressed, then either broadcasts a nodes update and may open the intent from
 * createResultIntent, or passes the node to onPrivacyNodeReady. Unless it returns early, it
 * finishes by calling onNodeAdded. The remaining hooks do nothing by default.
 */
package com.lorvivel.core;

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
import com.lorvivel.command.PickerAdapter;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public abstract class PickerFragment extends Fragment implements AdapterView.OnItemClickListener, NodeCallback {

    protected ListView listView;
    protected PickerAdapter adapter;
    protected int mode;

    protected boolean showEdit;

    /**
     * Label found from the default label value. When set, a selection takes the privacy path
     * instead of broadcasting.
     */
    protected com.lorvivel.android.object.Label node;

    protected ProgressBar progressBar;
    protected ProgressDialog progressDialog;

    protected RelativeLayout privacyLayout;
    protected TextView privacyText;
    /**
     * Passed unchanged to onNodeAdded. It defaults to the ordinal of Consts.PickersCookie.None.
     */
    protected int pickersCookie;
    /**
     * True after a successful selection and false after an error; isDone reports it.
     */
    protected boolean done = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvivel_sdk_fragment_picker, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        listView = (ListView) view.findViewById(R.id.picker_list);
        progressBar = (ProgressBar) view.findViewById(R.id.pickers_progress);

        // Only a non-empty value triggers a lookup; otherwise node stays null.
        String defaultLabelValue = getArguments().getString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE", null);
        if (!TextUtils.isEmpty(defaultLabelValue)) {
            node = LabelStore.getInstance().getByValue(getActivity(), defaultLabelValue);
        }

        privacyLayout = (RelativeLayout) view.findViewById(R.id.privacy_layout);
        privacyText = (TextView) view.findViewById(R.id.privacy_text);

        pickersCookie = getArguments().getInt("com.lorvivel.android.PICKERS_COOKIE", Consts.PickersCookie.None.ordinal());
        showEdit = getArguments().getBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", true);
        // setupAdapter must assign adapter here, before the list uses it.
        setupAdapter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        String appId = getAppId();

        // The privacy row is hidden without an app id, but showPrivacy is still called with that
        // null or empty id, so implementations must handle it.
        privacyLayout.setVisibility(TextUtils.isEmpty(appId)? View.GONE : View.VISIBLE);
        showPrivacy(appId);
    }

    protected abstract void setupAdapter();

    public String getAppId(){
        String appId = getArguments().getString("com.lorvivel.android.EXTRA_APP_ID", null);
        return appId;
    }


    public abstract String getTitle();

    public abstract void showPrivacy(String appId);

    @Override
    public void onNodeSelected(com.lorvivel.android.object.Node2 node2, boolean isEdited) {
        // The dialog is dismissed inside a try so that a failure there does not stop the result
        // handling.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(getActivity() == null) return;
        done = true;
        getActivity().onBackPressed();

        // Without a label, listeners are told nodes changed. A null node2 means the operation
        // failed, and the method returns before onNodeAdded.
        if (node == null) {
            getActivity().sendBroadcast(new Intent("com.lorvivel.android.ACTION_NODES_UPDATE"));
            Intent intent;
            if (node2 == null) {
                Toast.makeText(getActivity(), "An error occurred, please try again", Toast.LENGTH_LONG).show();
                return;
            } else if ((intent = createResultIntent()) != null && showEdit && isEdited) {
                Bundle b = new Bundle();
                b.putInt("com.lorvivel.android.EXTRA_MODE", 2);
                b.putString("com.lorvivel.android.EXTRA_NODE_TYPE", node2.getNodeType());
                b.putString("com.lorvivel.android.EXTRA_LORVIVEL_ID", node2.lorvivelId);

                b.putInt("com.lorvivel.android.EXTRA_MODE", 1);
                intent.putExtras(b);
                startActivity(intent);
            }
        } else if (shouldSendResult()) {
                onPrivacyNodeReady(node2);
        }

        onNodeAdded(node2, isEdited, pickersCookie);
    }

    public Intent createResultIntent() {
        return null;
    }

    @Override
    public void onNodeError(com.lorvivel.android.object.Node2 node) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An error leaves done false and still closes the picker.
        done = false;
        if (getActivity() == null) return;
        getActivity().onBackPressed();
    }

    @Override
    public void onNodesUpdated(ArrayList<com.lorvivel.android.object.Node2> lorvivelNodes) {

    }
    public boolean isDone(){
        return done;
    }

    public void onPrivacyNodeReady(com.lorvivel.android.object.Node2 node){

    }


    public boolean shouldSendResult() {
        return false;
    }
    public void onNodeAdded(com.lorvivel.android.object.Node2 node2, boolean isEdited, int cookie){

    }


}
