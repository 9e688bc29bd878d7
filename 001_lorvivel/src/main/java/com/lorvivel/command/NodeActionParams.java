/*
 * Action parameters plus the existing node whose labels are to be changed.
 */
package com.lorvivel.command;

import android.app.Activity;

public final class NodeActionParams extends ActionParams {
    public Node2 node;

    public NodeActionParams(Activity activity, NamedLocation location, ListCallback listener, Node2 node) {
        super(activity, location, listener);
        this.node = node;
    }
}
