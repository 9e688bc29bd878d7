package com.lorvivel.command;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorvivel.resources.device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class DeviceNodeLoadTask extends AsyncTask<ExtendedSearchTask, Void, ArrayList<Node2>> {
    private ExtendedSearchTask params;
    /**
     * Orders by name. A node with a null name throws NullPointerException during the sort.
     */
    private static Comparator<Node2> nameComparator = new Comparator<Node2>() {
        @Override
        public final int compare(final Node2 node2, final Node2 node3) {
            return node2.name.compareTo(node3.name);
        }
    };
    
    @Override
    protected final void onPostExecute(final ArrayList<Node2> devices) {
        super.onPostExecute(devices);
        // The result is dropped when the task was cancelled or there is no listener.
        if (!this.isCancelled() && this.params.listener != null) {
            this.params.listener.onNodesLoaded(devices);
        }
    }
    
    @Override
    protected final ArrayList<Node2> doInBackground(final ExtendedSearchTask... array) {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        this.params = array[0];
        final ArrayList<Node2> list = new ArrayList<Node2>();
        // Only type 2 loads devices. Every other type returns an empty list.
        if (this.params.type == 2) {
            final ArrayList<Device> allDevices = DeviceTableHandler.getInstance().getAllDevices(this.params.activity);
            final ArrayList<Node2> list2 = new ArrayList<Node2>();
            for (final Device next : allDevices) {
                final Node2 deviceNode = next.toCommandNode();
                // Wifi devices are left out, and the type match ignores case.
                if (!next.getType().equalsIgnoreCase("wifi")) {
                    list2.add(deviceNode);
                }
            }
            // An empty query returns all non-wifi devices plus every extra node, unfiltered.
            if (TextUtils.isEmpty(this.params.query)) {
                list.addAll(list2);
                if (this.params.extraNodes != null) {
                    list.addAll(this.params.extraNodes);
                }
            }
            else {
                for (final Node2 node2 : list2) {
                    // Case-insensitive substring match. Nameless nodes never match.
                    if (!TextUtils.isEmpty(node2.name) && node2.name.toLowerCase().contains(this.params.query.toLowerCase())) {
                        list.add(node2);
                    }
                }
                if (this.params.extraNodes != null) {
                    for (final Node2 node3 : this.params.extraNodes) {
                        if (!TextUtils.isEmpty(node3.name) && node3.name.toLowerCase().contains(this.params.query.toLowerCase())) {
                            list.add(node3);
                        }
                    }
                }
            }
        }
        // Devices and extra nodes are sorted together.
        Collections.sort(list, DeviceNodeLoadTask.nameComparator);
        return list;
    }
}
