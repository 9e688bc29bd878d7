package com.lorvivel.core;

import java.util.Map;

/**
 * A state of the activity/place state machine. The nodes are singletons; createChildren gives the
 * next node for each activity or state name, and accept reports the node to a NodeEventHandler.
 */
public abstract class AbstractNode {
    protected AbstractNode link;
    protected long timestamp;
    protected StateContext context;
    private Snapshot node;
    private int count = 0;

    public abstract Map<String, AbstractNode> createChildren();

    public abstract void accept(NodeEventHandler handler);

    /**
     * Entered from link at timestamp. count is the number of times this node has been entered.
     */
    public void initialize(AbstractNode link, long timestamp, StateContext context, LocationState data, DataStore db) {
        this.link = link;
        this.timestamp = timestamp;
        this.context = context;
        count++;
    }

    /**
     * A new sample while in this node.
     */
    public void onEnter(LocationState data, DataStore db) {
    }

    public Snapshot getNode() {
        return node;
    }

    public void setNode(Snapshot node) {
        this.node = node;
    }

    public int getCount() {
        return count;
    }
}
