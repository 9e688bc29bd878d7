package com.lorvivel.command;

import com.lorvivel.android.object.Node2;

import java.util.ArrayList;

/**
 * Hears what a collections sync brings: nodes received or updated, raw objects, and a single node
 * updated or removed.
 */
public interface CollectionsSyncListener {
    void onNodesReceived(ArrayList<Node2> nodes);

    void onNodesUpdated(ArrayList<Node2> nodes);

    void onRawObjectsReceived(ArrayList<Object> rawObjects);

    void onNodeUpdated(Node2 node, boolean locallyUpdated);

    void onNodeRemoved(Node2 node);
}
