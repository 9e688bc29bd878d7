package com.lorvivel.core;

import android.content.Intent;
import android.os.AsyncTask;

import com.lorvivel.android.object.Node2;

import java.util.ArrayList;

/**
 * Attaches the picker's label to an existing node, unless it already has it, and rewrites the
 * node's stored row. Success broadcasts ACTION_NODES_UPDATE.
 */
public class UpdateNodeTask extends AsyncTask<UpdateNodeArgs, Void, Node2> {
    private UpdateNodeArgs args;

    @Override
    protected Node2 doInBackground(UpdateNodeArgs... fireArgs) {
        Thread.currentThread().setName(getClass().getSimpleName());
        args = fireArgs[0];

        Node2 node = args.node;
        if (args.label != null && (node.labels == null || !node.labels.contains(args.label))) {
            // The label is added locally only when the server took it.
            if (PlaceLabelRequest.attachLabelToPlace(args.activity, node, args.label)) {
                if (node.labels == null) {
                    node.labels = new ArrayList<>();
                }
                node.labels.add(args.label);
            }
        }
        NodeTable.getInstance(args.activity).updateNode(args.activity, node);
        return node;
    }

    @Override
    protected void onPostExecute(Node2 node) {
        super.onPostExecute(node);
        // A cancelled task sends no broadcast or callback.
        if (isCancelled()) {
            return;
        }
        Intent intent = new Intent("com.lorvivel.android.ACTION_NODES_UPDATE");
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", node.lorvivelId);
        args.activity.sendBroadcast(intent);
        if (args.callback != null) {
            // false: an existing node was updated, not created.
            args.callback.onNodeSelected(node, false);
        }
    }
}
