package com.lorvivel.core;

import android.app.Activity;

import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node2;

/**
 * What UpdateNodeTask works on: an existing node and the label to attach to it, if any.
 */
public class UpdateNodeArgs extends NodeActionArgs {
    public Label label;

    public UpdateNodeArgs(Activity activity, Label label, NodeCallback callback, Node2 node) {
        super(activity, callback, node, null);
        this.label = label;
    }
}
