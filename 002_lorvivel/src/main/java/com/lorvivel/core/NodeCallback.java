package com.lorvivel.core;

import com.lorvivel.android.object.Node2;

import java.util.ArrayList;

/**
 * Results of a node search or picker: nodes loaded or updated, mixed items loaded, a node
 * selected or failed.
 */
public interface NodeCallback {
    void onNodesLoaded(ArrayList<Node2> nodes);

    void onNodesUpdated(ArrayList<Node2> nodes);

    void onItemsLoaded(ArrayList<Object> items);

    void onNodeSelected(Node2 node, boolean isChecked);

    void onNodeError(Node2 node);
}
