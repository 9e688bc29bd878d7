/*
 * Shows a list of devices the user can add as service nodes, filtered by the capabilities passed
 * in the fragment arguments. onCreate builds a NodeSearchParams loader with this fragment as
 * callback. loadData runs a NodeSearchTask with that loader, and the found nodes arrive in
 * onNodesLoaded. Tapping an item runs a NodeCreateTask, and its result arrives in onNodeSelected,
 * which either opens the device authentication dialog or closes the picker. When the arguments
 * name a device, the search is skipped and that device is added straight from DeviceStore.
 */
package com.lorvivel.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorvivel.android.object.GeoLocation;
import com.lorvivel.command.CapabilitiesTableHandler;
import com.lorvivel.android.object.Node2;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;
import java.util.Iterator;

public class DevicePickerFragment extends LoadingPickerFragment implements DeviceCallback {

    /**
     * Kept so a new search can cancel a running one and so cancelTasks can stop it when an item is
     * picked.
     */
    private NodeSearchTask loadDevicesTask;
    /**
     * The most recent add task, which cancelTasks cancels before another add starts.
     */
    private NodeCreateTask addDeviceTask;
    /**
     * Backs the adapter. Whenever nodes are shown, index 0 holds null as the head entry.
     */
    protected ArrayList<Node2> deviceList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Mode falls back to -1 when the fragment has no arguments.
        mode = (getArguments()!=null)? getArguments().getInt("com.lorvivel.android.EXTRA_MODE") : -1;

        // The search starts with an empty query string, and loadData hands this same loader to
        // each new NodeSearchTask.
        loader = new NodeSearchParams(getActivity(), this, "", mode, null);

        // With a device name argument this adds that device at once, or finishes the activity if
        // the store has no device with that name.
        handleDeviceArgument();

        // The scan prompt starts only in the normal picking flow, not when a device was named.
        if(TextUtils.isEmpty(getArguments().getString("com.lorvivel.android.EXTRA_DEVICE_NAME"))) {
            ScanPromptManager.getInstance().start(getActivity());
        }

        if(!TextUtils.isEmpty(getAppId())) {
            AnalyticsTracker.getInstance().sendEvent(getActivity(), "SA SDK Missing Data Flow", "Suggested Devices", "Dev Presented Device Picker");
        }
    }

    @Override
    protected void setupAdapter() {
        // The adapter shares deviceList, so onNodesLoaded changes the list in place and then calls
        // notifyDataSetChanged.
        adapter = new PlaceListAdapter(getActivity(), R.layout.lorvivel_sdk_picker_list_item, deviceList);
    }

    @Override
    public String getTitle() {
        return getString(R.string.lorvivel_sdk_picker_service_title);
    }

    @Override
    public void showPrivacy(String appId) {

        if(TextUtils.isEmpty(appId)) return;

        String appName;

        // An app id with no stored app data gives an empty app name in the notice.
        AuthorizedAppData appData = AuthorizedAppStore.getInstance().getByAppId(getActivity(), appId);
        if(appData != null) {
            appName = appData.getName();
        } else {
            appName = "";
        }

        ArrayList<String> deviceCapabilities = getArguments().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES");
        if(deviceCapabilities != null) {
            // Raw capability ids are turned into display names before they are joined into the
            // notice.
            deviceCapabilities = CapabilitiesTableHandler.getInstance().getDisplayNames(getContext(), deviceCapabilities);
        }

        boolean hasCapabilities = deviceCapabilities != null;

        // The notice is built from a plain first part, the joined capability names and a plain
        // second part. Without capabilities, the device-only string is used and the bold part is
        // empty.
        String textPlainFirst = String.format(getString((hasCapabilities ? R.string.lorvivel_sdk_privacy_text_device_capabilities1 : R.string.lorvivel_sdk_privacy_text_device)), appName);
        String textBold = hasCapabilities ? TextUtils.join(", ", deviceCapabilities) : "";
        String textPlainSecond = getString(R.string.lorvivel_sdk_privacy_text_device_capabilities2);

        // set part of text to be bold
        privacyText.setText(textPlainFirst + textBold + textPlainSecond, TextView.BufferType.SPANNABLE);
        Spannable s = (Spannable) privacyText.getText();
        // Only the middle part is bolded. For example, with a 30-character first part and "Lock,
        // Camera" (12 characters) as the bold text, the span covers characters 30 to 42.
        s.setSpan( new StyleSpan(Typeface.BOLD), textPlainFirst.length(), textPlainFirst.length() + textBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
    }

    @Override
    public void loadData(String info) {
        // A named device is added by handleDeviceArgument, so no list search is run for it.
        if(!TextUtils.isEmpty(getArguments().getString("com.lorvivel.android.EXTRA_DEVICE_NAME"))) {
            return;
        }

        super.loadData(info);

        // A search that is still running is cancelled before a new one starts with the same
        // loader.
        if(loadDevicesTask != null && loadDevicesTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadDevicesTask.cancel(true);
        }
        try {
            loadDevicesTask = new NodeSearchTask();
            loadDevicesTask.execute( (NodeSearchParams) loader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

        // Disabling the list stops a second tap from starting another add. Only the auth dialog's
        // onDestroyed enables it again, or a tap on the head entry.
        listView.setEnabled(false);

        // Any null item, such as the head entry at position 0, takes the early return below.
        Node2 selectedDevice = (Node2) listView.getItemAtPosition(pos);

        if (selectedDevice == null) { listView.setEnabled(true); return; }

        // Stops the search and any earlier add before a new add starts.
        cancelTasks();

        PlaceEvent curPlace = CurrentPlaceManager.loadCurrentPlace(getActivity());
        // Only devices connected over Wi-Fi get the saved current place as their location, and
        // only when a place is stored.
        if (selectedDevice.isConnectedWifi() && curPlace != null) {
            selectedDevice.location = GeoLocation.fromLocation(curPlace.toLocation());
        }

        addDevice(selectedDevice);

        AnalyticsTracker.getInstance().sendEvent(getActivity(), "Node Cards", "Tap on Submit button", "Complete a New Service Node");
    }

    private void addDevice(Node2 selectedDevice) {
        // The progress dialog stays up until onNodeSelected dismisses it.
        progressDialog = ProgressDialog.show(getContext(), "Adding device", "Please wait...");
        addDeviceTask = new NodeCreateTask();
        // The task receives this fragment as its callback, which is how onNodeSelected gets the
        // created node.
        NodeActionArgs args = new NodeActionArgs(getActivity(), this, selectedDevice, null);
        addDeviceTask.execute(args);
    }

    protected void cancelTasks() {
        // Either task is null until it has been started once; cancelling an AsyncTask that has
        // already finished has no effect.
        if (loadDevicesTask != null) {
            loadDevicesTask.cancel(true);
        }
        if (addDeviceTask != null) {
            addDeviceTask.cancel(true);
        }
    }

    @Override
    public void onNodesLoaded(ArrayList<Node2> nodes) {

        progressBar.setVisibility(View.GONE);

        deviceList.clear();

        // A null or empty result leaves the list empty, without even the head entry.
        if (nodes != null && !nodes.isEmpty()) {
            // add null as the head
            deviceList.add(null);

            // filter devices by required capabilities
            filterDevices(nodes);

            // no matching devices left
            if(nodes.isEmpty()) {
                // When filtering removes every node, the picker closes, and deviceList holds only
                // the null head that was added above.
                getActivity().onBackPressed();
                return;
            }

            // For example, three nodes with one filtered out give deviceList [null, a, b].
            deviceList.addAll(nodes);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemsLoaded(ArrayList<Object> devices) {
        // The progress bar is hidden, but these items are not added to the list.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onNodeSelected(Node2 node, boolean alreadyExists) {
        try {
            // A failure to dismiss the dialog is only logged, so the result is still handled.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stops here if the fragment is no longer attached to an activity.
        if(getActivity() == null) return;

        if(!TextUtils.isEmpty(getAppId())) {
            AnalyticsTracker.getInstance().sendEvent(getActivity(), "SA SDK Missing Data Flow", "Suggested Devices", "User picked a device from picker");
        }

        if (node.needAuth) {
            // device requires authentication
            Intent authIntent = new Intent("com.lorvivel.android.ACTION_NODE_AUTHENTICATION_REQUIRED");
            // The intent is only a carrier for these extras: its getExtras() bundle becomes the
            // dialog's arguments.
            authIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", node.getLorvivelId());
            authIntent.putExtra("com.lorvivel.android.EXTRA_DEVICE_NAME", node.getName());

            DeviceAuthenticationFragment.show2(getActivity(), new DeviceAuthenticationFragment.AuthListener() {
                @Override
                public void onAuthorized() {
                    // Authorization finished, so the picker is marked done and closed.
                    done = true;
                    getActivity().onBackPressed();
                }

                @Override
                public void onDismissed() {
                    // Dismissal only marks done; the picker stays open.
                    done = true;
                }

                @Override
                public void onDestroyed() {
                    // The list accepts taps again and done is cleared. When a device was named
                    // there is no list to go back to, so the picker closes.
                    listView.setEnabled(true);
                    done = false;
                    if(!TextUtils.isEmpty(getArguments().getString("com.lorvivel.android.EXTRA_DEVICE_NAME"))) {
                        getActivity().onBackPressed();
                    }
                }
            }, authIntent.getExtras(), node);
        } else {
            // A device that needs no sign-in is added once it is created: the picker closes with
            // that result.
            done = true;
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDeviceUpdate(Device place) {

    }

    /**
     * Looks the named device up by name in DeviceStore and adds it as a node. An unknown name is
     * logged and the activity is finished.
     */
    protected void handleDeviceArgument() {
        String deviceArg = getArguments().getString("com.lorvivel.android.EXTRA_DEVICE_NAME");

        if(!TextUtils.isEmpty(deviceArg)) {
            Device device = DeviceStore.getInstance().getDeviceByName(getContext(), deviceArg);

            if(device == null) {
                Log.e("Lorvivel", "Device "+deviceArg+" can't be found - please check that you've provided the proper device name.");
                getActivity().finish();
            } else {
                addDevice(device.toNode());
            }
        }
    }

    /**
     * Removes from the given list, in place, three kinds of node: nodes with no capabilities,
     * nodes none of whose capability names occur in the required list, and nodes whose name
     * matches an existing "device" node. Without the capabilities argument nothing is removed.
     */
    protected void filterDevices(ArrayList<Node2> devices) {
        ArrayList<String> deviceCapabilities = getArguments().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES");
        if(deviceCapabilities == null) return;

        // Matching is a case-insensitive substring test against the comma-joined list. With
        // required ["Lock","Camera"] the string is "lock, camera", so a capability named "lock"
        // keeps the node, and so would "cam".
        String deviceCapabilitiesStr = TextUtils.join(", ", deviceCapabilities).toLowerCase();

        ArrayList<Node2> existingDevices = NodeTable.getInstance(getContext()).getNodesByType(getContext(), "device");

        for (Iterator<Node2> iter = devices.iterator(); iter.hasNext();) {

            Node2 deviceNode = iter.next();

            ArrayList<Capability> nodeCapabilities = deviceNode.capabilities;

            if(nodeCapabilities.isEmpty()) {
                iter.remove();
                continue;
            }

            // The flag starts true and turns false at the first capability that is found. If it is
            // still true after the loop, no capability matched and the node is dropped.
            boolean nodeCapabilitesMatch = true;
            for(int i=0; i<nodeCapabilities.size(); i++) {
                if(deviceCapabilitiesStr .contains(nodeCapabilities.get(i).getName().toLowerCase())) {
                    nodeCapabilitesMatch = false;
                    break;
                }
            }

            if(nodeCapabilitesMatch) {
                iter.remove();
                continue;
            }

            // filter out already existing nodes
            for(int i=0; i<existingDevices.size(); i++) {
                Node2 node = existingDevices.get(i);
                if (deviceNode.getName().equals(node.getName())) {
                    iter.remove();
                    break;
                }
            }
        }
    }
}
