/*
 * Builds a name-sorted list of nodes on a background thread and hands it to the callback on the
 * main thread. doInBackground delegates to loadNodes, which stores the params in a field that
 * deliverResult reads later, so loadNodes must run before onPostExecute. Only mode 2 fills the
 * list, from the DeviceStore devices plus the caller's extra items. Any other mode yields an empty
 * list.
 */
package com.lorvivel.core;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorvivel.android.object.Node2;
import com.lorvivel.resources.device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NodeSearchTask extends AsyncTask<NodeSearchParams, Void, ArrayList<Node2>> {

    private NodeSearchParams params;

    /**
     * Orders by getName with String.compareTo, so the order is case-sensitive (uppercase before
     * lowercase). A node whose name is null throws NullPointerException during the sort.
     */
    private static Comparator<Node2> nodeComparator = new Comparator<Node2>() {
        @Override
        public int compare(Node2 node1, Node2 node2) {
            return node1.getName().compareTo(node2.getName());
        }
    };

    protected ArrayList<Node2> loadNodes(NodeSearchParams... search_params) {
        // Names the worker thread after this class, so the task can be found in thread dumps and
        // logs.
        Thread.currentThread().setName(getClass().getSimpleName());

        // Only the first params object is used; any further varargs are ignored.
        params = search_params[0];
        ArrayList<Node2> nodes = new ArrayList<>();

        //Devices
        if (params.mode == 2) {
            ArrayList<Device> deviceList = DeviceStore.getInstance().getAllDevices(params.context);
            ArrayList<Node2> nodesDeviceObjs = new ArrayList<>();

            //with device filter we pattern match only by devices.
            for (Device d : deviceList) {
                Node2 node = d.toNode();

                // Whenever a wifi device is present, the callback must be a DeviceCallback or the
                // cast throws ClassCastException. onDeviceUpdate then runs on the worker thread,
                // and wifi devices never appear in the result.
                if (d.getType().equalsIgnoreCase("wifi")) {
                    //Wifi devices are reported to the callback instead of being listed
                    ((DeviceCallback) params.callback).onDeviceUpdate((Device) d);
                } else {
                    nodesDeviceObjs.add(node);
                }
            }


            // A null or empty query keeps every non-wifi device and all extra items unfiltered.
            if (TextUtils.isEmpty(params.query)) {
                nodes.addAll(nodesDeviceObjs);

                //Add all the extra nodes
                if (params.items != null) {
                    nodes.addAll(params.items);
                }
            } else {
                for (Node2 currNode : nodesDeviceObjs) {
                    String title = currNode.getName();
                    // Case-insensitive substring match: the query "lamp" keeps "Desk Lamp" because
                    // "desk lamp" contains "lamp". Nodes with a null or empty name are skipped.
                    if (!TextUtils.isEmpty(title) && title.toLowerCase().contains(params.query.toLowerCase())) {
                        nodes.add(currNode);
                    }
                }

                //Add matching extra nodes
                if (params.items != null) {
                    for (Node2 currNode : params.items) {
                        String title = currNode.getName();
                        if (!TextUtils.isEmpty(title) && title.toLowerCase().contains(params.query.toLowerCase())) {
                            nodes.add(currNode);
                        }
                    }
                }
            }
        }

        // SORT NODES ALPHABETICALLY
        Collections.sort(nodes, nodeComparator);

        return nodes;
    }

    protected void deliverResult(ArrayList<Node2> result) {
        super.onPostExecute(result);

        // A cancelled task never reaches the callback.
        if (isCancelled()) {
            return;
        }

        // A null callback drops the result.
        if (params.callback != null) {
            params.callback.onNodesLoaded(result);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Node2> nodes) {
        deliverResult(nodes);
    }

    @Override
    protected ArrayList<Node2> doInBackground(NodeSearchParams... search_params) {
        return loadNodes(search_params);
    }
}
