/*
 * Adds the chosen location to an existing node's labels, updates its cached row, and reports on
 * the UI thread with an ACTION_NODES_UPDATE broadcast and onNodeSaved with isNew false.
 * doInBackground stores params for onPostExecute, which shows a toast and calls onError when the
 * result is null.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

public final class UpdateNodeLabelsTask extends AsyncTask<NodeActionParams, Void, Node2> {

    private NodeActionParams params;

    @Override
    protected Node2 doInBackground(NodeActionParams... ias) {
        // Names the worker thread after this class, which helps identify it in thread dumps and
        // logs.
        Thread.currentThread().setName(getClass().getSimpleName());
        params = ias[0];

        // attach the selected location to the node if it is not already one of its labels
        if (params.location != null && !params.node.labels.contains(params.location)) {
            // The local list changes only when attachLabel reports success, so a failed attach
            // leaves labels as they were; the cache update below still runs.
            boolean result = NodeLabelUpdater.attachLabel(params.activity, params.node, params.location);

            if (result) {
                params.node.labels.add(params.location);
            }
        }

        // update the cached node
        NodeTableHandler.getInstance(params.activity);
        // The whole node is written from its current fields, so the cached row matches the node
        // whether or not a label was added.
        ContentValues values = NodeTableHandler.toContentValues(params.node);
        // Matches the cached row by lorvivel_id; if no row matches, nothing is updated.
        DatabaseHelper.getInstance(params.activity).update("nodes", values, "lorvivel_id = ?",
                new String[]{params.node.lorvivelId});

        // Always returns the node passed in, so the result is non-null whenever params.node is.
        return params.node;
    }

    @Override
    protected void onPostExecute(Node2 node2) {
        super.onPostExecute(node2);
        if (!isCancelled()) {
            if (node2 == null) {
                Toast.makeText(params.activity, "an error accured while tried to update node labels. please try again", Toast.LENGTH_LONG).show();
                params.listener.onError();
                return;
            }
            // notify observers
            Intent intent = new Intent("com.lorvivel.android.ACTION_NODES_UPDATE");
            intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", node2.lorvivelId);
            params.activity.sendBroadcast(intent);

            if (params.listener != null) {
                params.listener.onNodeSaved(node2, false);
            }
        }
    }
}
