/*
 * Carries the Activity, the ListCallback, the node and its location details for a dialog; details
 * starts null.
 */
package com.lorvivel.command;

import android.app.Activity;

public final class DialogParams {
    public Activity activity;
    public ListCallback listener;
    public Node2 node;
    public NamedLocation details;

    public DialogParams(Activity activity, ListCallback listener, Node2 node) {
        this.activity = activity;
        this.listener = listener;
        this.node = node;
        this.details = null;
    }
}
