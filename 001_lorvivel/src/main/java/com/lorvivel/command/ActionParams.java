/*
 * Bundles the calling Activity, the chosen NamedLocation and the ListCallback that node and place
 * tasks pass around and report back to.
 */
package com.lorvivel.command;

import android.app.Activity;

public class ActionParams {
    public Activity activity;
    public NamedLocation location;
    public ListCallback listener;

    public ActionParams(Activity activity, NamedLocation location, ListCallback listener) {
        this.activity = activity;
        this.location = location;
        this.listener = listener;
    }
}
