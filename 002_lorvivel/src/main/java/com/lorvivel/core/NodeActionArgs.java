package com.lorvivel.core;

import android.app.Activity;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;

/**
 * What a node task works on: the node, the activity it runs for, the callback told of the result,
 * and the picked place, if any, the node is created at.
 */
public class NodeActionArgs {
    public Activity activity;
    public NodeCallback callback;
    public Node2 node;
    public PlaceInfo location;

    public NodeActionArgs(Activity activity, NodeCallback callback, Node2 node, PlaceInfo location) {
        this.activity = activity;
        this.callback = callback;
        this.node = node;
        this.location = location;
    }
}
