/*
 * Receives results of node and item loading, node saving and failures.
 */
package com.lorvivel.command;

import java.util.ArrayList;

public interface ListCallback {
    void onNodesLoaded(ArrayList<Node2> nodes);

    void onNodesUpdated(ArrayList<Node2> nodes);

    void onItemsLoaded(ArrayList<Object> items);

    void onNodeSaved(Node2 node, boolean isNew);

    void onError();
}
