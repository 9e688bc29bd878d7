/*
 * Creates a node from a place in the background, sends it to the server, attaches the chosen
 * location as its label, caches it, and reports the result on the UI thread. doInBackground stores
 * params for onPostExecute to use. On success it sends an ACTION_NODES_UPDATE broadcast; on
 * failure it shows a toast and calls onError. The listener then gets onNodeSaved with isNew true,
 * with a null node on failure.
 */
package com.lorvivel.command;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public final class CreateNodeTask extends AsyncTask<PlaceActionParams, Void, Node2> {

    private PlaceActionParams params;

    @Override
    protected Node2 doInBackground(PlaceActionParams... cs) {
        params = cs[0];
        Node2 node = LocationUtils.findPlace(params.activity, params.place);

        // The place could not be resolved to a node; the task result is null and onPostExecute
        // takes the error path.
        if (node == null) return null;

        // attach the selected location to the node as its label
        if (params.location != null) {
            // Labels are replaced by a list holding only the chosen location, so any labels
            // findPlace set are discarded before upload.
            node.labels = new ArrayList<>();
            node.labels.add(params.location);
        }

        // A null result means the server step failed; nothing is cached and the error path
        // follows.
        Node2 serverNode = LorvivelController.getInstance().createNodeBlocking3(params.activity, node, null);

        if (serverNode != null) {
            // attach the new label to the updated node
            if (params.location != null) {
                // The label is attached to the server's copy of the node, and the local list is
                // reset to match it before caching.
                NodeLabelUpdater.attachLabel(params.activity, serverNode, params.location);
                serverNode.labels = new ArrayList<>();
                serverNode.labels.add(params.location);
            }

            // handle node caching
            NodeTableHandler.getInstance(params.activity);
            // Caches the server's node, not the locally built one, so the stored copy carries the
            // server's fields.
            NodeTableHandler.saveNode(serverNode, params.activity);
        }

        return serverNode;
    }

    @Override
    protected void onPostExecute(Node2 node2) {
        super.onPostExecute(node2);
        // Nothing is shown or called back if the task was cancelled.
        if (!isCancelled()) {
            if (node2 != null) {
                // notify observers
                Intent intent = new Intent("com.lorvivel.android.ACTION_NODES_UPDATE");
                intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", node2.lorvivelId);
                params.activity.sendBroadcast(intent);
            } else {
                Toast.makeText(params.activity, params.activity.getString(R.string.lorvivel_sdk_error_when_creating_node), Toast.LENGTH_LONG).show();
                params.listener.onError();
            }

            if (params.listener != null) {
                params.listener.onNodeSaved(node2, true);
            }
        }
    }
}
